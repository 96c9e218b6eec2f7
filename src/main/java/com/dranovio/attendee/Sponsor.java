package com.dranovio.attendee;

import android.graphics.Bitmap;

/**
 * The Class Sponsor.
 */
public class Sponsor
{

	public static final int	AD_TYPE_SPONSOR		= 0;

	public static final int	AD_TYPE_EXHIBITOR	= 1;
	
	private static final String AD_TYPE_EXHIBITOR_STRING	= "exhibitor";

	/** The target. */
	private String			target;

	private Bitmap			image;

	private String			adType;
	
	private String 			serverLocation;

	/**
	 * Instantiates a new sponsor.
	 * 
	 * @param target
	 *            the target url
	 * @param image
	 *            the image
	 */
	public Sponsor(String target, String adType, Bitmap image, String serverLocation)
	{
		this.target = target;
		this.image = image;
		this.adType = adType;
		this.serverLocation = serverLocation;
	}

	/**
	 * Gets the target.
	 * 
	 * @return the target
	 */
	public String getTarget()
	{
		return target;
	}

	/**
	 * Gets the banner image.
	 * 
	 * @return the banner image
	 */
	public Bitmap getBannerImage()
	{
		return image;
	}

	public int getAdType()
	{
		return adType.equals(AD_TYPE_EXHIBITOR_STRING) ? AD_TYPE_EXHIBITOR : AD_TYPE_SPONSOR;
	}

	public String getServerLocation()
	{
		return serverLocation;
	}
	
}
