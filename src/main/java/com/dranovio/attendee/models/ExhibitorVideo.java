package com.dranovio.attendee.models;

import com.dranovio.persistence.annotation.Column;
import com.dranovio.persistence.annotation.Table;

/**
 * A video an exhibitor offers, listed in the order of videoOrder.
 * It is linked to its exhibitor through the Exhibitor_Video table.
 */
@Table(name = "ExhibitorVideo")
public class ExhibitorVideo extends HelperSQLObject {

	@Column(name = "videoID")
	public String videoID;
	@Column(name = "title")
	public String title;
	@Column(name = "url")
	public String url;
	@Column(name = "videoOrder")
	public int videoOrder;

	public ExhibitorVideo(ManagedObjectContext context) {
		super(context);
	}

	/**
	 * Find-or-create by the server's id. The result is queued for writing, so the values the
	 * caller sets next are stored by its save().
	 */
	public static ExhibitorVideo getVideoForExhibitor(ManagedObjectContext context, String videoID) {
		ExhibitorVideo video = context.findExhibitorVideoByID(videoID);
		if (video == null) {
			video = new ExhibitorVideo(context);
			video.setVideoID(videoID);
			context.addObject(video);
		}
		video.setRecordDirty(true);
		return video;
	}

	public String getVideoID() {
		return videoID;
	}

	public void setVideoID(String videoID) {
		this.videoID = videoID;
	}

	public String getVideoTitle() {
		return title;
	}

	public void setVideoTitle(String title) {
		this.title = title;
	}

	public String getVideoURL() {
		return url;
	}

	public void setVideoURL(String url) {
		this.url = url;
	}

	public int getVideoOrder() {
		return videoOrder;
	}

	public void setVideoOrder(int order) {
		this.videoOrder = order;
	}

	/**
	 * The title is what the exhibitor's lists show.
	 */
	@Override
	public String toString() {
		return title;
	}
}
