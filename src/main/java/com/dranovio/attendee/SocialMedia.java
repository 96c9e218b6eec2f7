package com.dranovio.attendee;

import android.graphics.Bitmap;

/**
 * One social media link from socialmedia.json: its name, the page it opens, the show code it
 * belongs to (if any), the bundled icon and the address of the server's icon.
 */
public class SocialMedia {

	private final String name;
	private final String url;
	private String showCode;
	private final Bitmap bitmapImage;
	private final String serverLocation;

	public SocialMedia(String name, String url, Bitmap bitmapImage, String serverLocation) {
		this.name = name;
		this.url = url;
		this.bitmapImage = bitmapImage;
		this.serverLocation = serverLocation;
	}

	public SocialMedia(String name, String url, String showCode, Bitmap bitmapImage, String serverLocation) {
		this(name, url, bitmapImage, serverLocation);
		this.showCode = showCode;
	}

	/**
	 * The event id only names the icon files, which the caller has already resolved.
	 */
	public SocialMedia(String name, String url, int eventId, Bitmap bitmapImage, String serverLocation) {
		this(name, url, bitmapImage, serverLocation);
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	/** null unless the link belongs to one show code. */
	public String getShowCode() {
		return showCode;
	}

	/** The bundled icon, or null when the assets have none. */
	public Bitmap getBitmapImage() {
		return bitmapImage;
	}

	public String getServerLocation() {
		return serverLocation;
	}
}
