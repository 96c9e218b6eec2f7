/*
 * Holds app-wide settings in a single eagerly created instance, filled by initialize from string
 * resources and the raw settings properties file. Until initialize has run, and for any field
 * after a step that threw, the getters return null; exceptions inside initialize are printed and
 * not rethrown. A few setters let other code override the show codes and some URLs after loading.
 */
package com.dranovio.attendee;

import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Properties;

public class SettingsManager {

	private static SettingsManager instance = new SettingsManager();

	private SettingsManager() {}

	public static SettingsManager getInstance() {

		return instance;

	}

	URI webServiceURL;
	/**
	 * One entry per show code, in the same order as validShowCodes, or a single entry when no show
	 * codes are set; twitterURL follows the same layout.
	 */
	String[] aboutShowURL;
	String[] twitterURL;
	URI mapsURL;
	URI staticMapsURL;
	String feedbackEmail;
	String validEventIds;
	String validShowCodes;
	String pushServletURL;
	String resourceFetchBaseURL;
	String learnMoreURL;

	public void initialize() {
		final Resources resources = AttendeeApp.getContext().getResources();
		InputStream is = null;

		try {
			is = resources.openRawResource(R.raw.settings);
			
			final Properties settings = new Properties();
			settings.load(is);

			// A malformed webServiceURL throws URISyntaxException here, so none of the fields
			// after it are set.
			this.webServiceURL = new URI(
					resources.getString(R.string.webServiceURL));
			
			this.pushServletURL = resources.getString(R.string.pushServletURL);
			
			this.resourceFetchBaseURL = resources.getString(R.string.resourceFetchBaseURL);
			this.learnMoreURL = resources.getString(R.string.learnMoreURL);
			this.validEventIds = settings.getProperty("eventID");
			try {
				this.validShowCodes = settings.getProperty("showCodes");
			}
			catch(NullPointerException ne) {
				ne.printStackTrace();
			}


			this.feedbackEmail = settings.getProperty("feedbackEmail");
			// A missing mapURL makes new URI throw NullPointerException, which the outer catch
			// swallows, leaving aboutShowURL and twitterURL null.
			this.mapsURL = new URI(settings.getProperty("mapURL"));
			if(this.validShowCodes != null) {
				// Codes are comma-separated: "A,B" gives two entries read from aboutShow_A,
				// aboutShow_B, twitterURL_A and twitterURL_B. A string such as "," splits to no
				// parts, which leaves single-element arrays holding null.
				String [] showCodesArray =  this.validShowCodes.split(",");
				this.aboutShowURL = new String[(showCodesArray.length > 0) ? showCodesArray.length : 1];
				this.twitterURL = new String[(showCodesArray.length > 0) ? showCodesArray.length : 1];
				if(showCodesArray.length > 0) {
					for(int i = 0;i<showCodesArray.length;i++) {
						this.aboutShowURL[i] = settings.getProperty("aboutShow_"+showCodesArray[i]);
						this.twitterURL[i] = settings.getProperty("twitterURL_"+showCodesArray[i]);
					}
				}
			}
			else {
				// Without showCodes the unsuffixed aboutShow and twitterURL keys fill
				// single-element arrays.
				this.aboutShowURL = new String[1];
				this.aboutShowURL[0] = settings.getProperty("aboutShow");
				this.twitterURL = new String[1];
				this.twitterURL[0] = settings.getProperty("twitterURL");
			}
			

			is.close();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		catch(NullPointerException ne) {
			ne.printStackTrace();
		}
		finally {
			// Closes the stream also when a step above threw; a close failure is only printed.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public URI getWebServiceURL() {
		return this.webServiceURL;
	}

	public String getValidEventIds() {
		return validEventIds;
	}

	public String getValidShowCodes() {
		return validShowCodes;
	}

	public void setValidShowCodes(String validShowCodes) {
		this.validShowCodes = validShowCodes;
	}

	public String[] getAboutShowURLs() {
		return aboutShowURL;
	}

	public String getFeedbackEmail() {
		return feedbackEmail;
	}

	public URI getMapsURL() {
		return mapsURL;
	}

	public URI getStaticMapsURL() {
		return staticMapsURL;
	}

	public String[] getTwitterURL() {
		return twitterURL;
	}

	public String getPushServletURL() {
		return pushServletURL;
	}

	public void setPushServletURL(String pushServletURL) {
		this.pushServletURL = pushServletURL;
	}

	public String getResourceFetchBaseURL() {
		return resourceFetchBaseURL;
	}

	public void setResourceFetchBaseURL(String resourceFetchBaseURL) {
		this.resourceFetchBaseURL = resourceFetchBaseURL;
	}

	public String getLearnMoreURL() {
		return learnMoreURL;
	}

	public void setLearnMoreURL(String learnMoreURL) {
		this.learnMoreURL = learnMoreURL;
	}

}
