package com.dranovio.attendee;

import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows the help picture named by the int extra "resourceId", which explains a screen's icons.
 */
public class IconsHelpActivity extends CSAMenuActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView helpImage = new ImageView(this);
		helpImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		helpImage.setImageResource(getIntent().getIntExtra("resourceId", 0));
		setContentView(helpImage);
	}

	@Override
	public void dataUpdateDidFinish(String notificationKey) {
	}
}
