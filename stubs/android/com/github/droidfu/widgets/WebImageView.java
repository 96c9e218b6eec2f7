// Stand-in for com.github.droidfu.widgets.WebImageView (droid-fu's image view that loads its picture
// from a URL), which no registry serves. loadImage() hands the URL to the app's Volley ImageLoader.
package com.github.droidfu.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;
import com.dranovio.attendee.AttendeeApp;

public class WebImageView extends NetworkImageView {
	private String imageUrl;

	public WebImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void loadImage() {
		setImageUrl(imageUrl, AttendeeApp.getImageLoader());
	}
}
