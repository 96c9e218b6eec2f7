/*
 * Declares the Exhibitor_Video table, whose exhibitor_id column references Exhibitor and video_id
 * references ExhibitorVideo, so each row pairs one exhibitor with one video; LinkTable supplies
 * the row behavior.
 */
package com.dranovio.attendee.models;

import com.dranovio.persistence.annotation.JoinColumn;
import com.dranovio.persistence.annotation.JoinColumns;
import com.dranovio.persistence.annotation.Table;

/**
 * Link table joining Exhibitor rows to their videos.
 */
@JoinColumns({
	@JoinColumn(name="exhibitor_id", references=Exhibitor.class),
	@JoinColumn(name="video_id", references=ExhibitorVideo.class)
})@Table(name="Exhibitor_Video")
public class Exhibitor_Video extends LinkTable {

	public Exhibitor_Video(ManagedObjectContext context) {
		super(context);
	}
}
