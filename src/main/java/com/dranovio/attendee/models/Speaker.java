/*
 * Holds one speaker row with uid, name, bio and show code. The static lookup returns the speaker
 * registered in the context under a uid, or creates one with only that uid set and adds it.
 * Session links speakers to sessions through Session_Speaker rows.
 */
package com.dranovio.attendee.models;

import com.dranovio.persistence.annotation.Column;
import com.dranovio.persistence.annotation.Table;

@Table(name="Speaker")
public class Speaker extends HelperSQLObject {

	public static class Columns {
		public static final String UID = "uid";
		public static final String NAME = "name";
		public static final String BIO = "bio";
		public static final String SHOWCODE = "showCode";
		
	}
	
	@Column(name = Columns.UID)
	public String uid;
	
	@Column(name = Columns.NAME)
	public String name;
	
	@Column(name = Columns.BIO)
	public String bio;
	
	@Column(name = Columns.SHOWCODE)
	public String showCode;

	/**
	 * Never returns null; a miss adds a new speaker to the context.
	 */
	public static Speaker getSpeaker(ManagedObjectContext context, String uid) {
		Speaker speaker = context.findSpeakerByUID(uid);

		if(speaker == null) {
			speaker = createNewSpeaker(context, uid);
		}

		return speaker;
	}

	public static Speaker createNewSpeaker(ManagedObjectContext context, String uid)
    {
		// Only the uid is set before the speaker is added; name, bio and showCode stay null until
		// their setters run.
		Speaker speaker = new Speaker(context);
		speaker.setUID(uid);
		context.addObject(speaker);
		return speaker;
	}
	
	public Speaker(ManagedObjectContext context) {
		super(context);
	}

	public String getUID() {
		return uid;
	}

	public String getBio() {
		return bio;
	}

	public String getName() {
		return name;
	}
	
	public String getShowCode() {
		return showCode;
	}
	
	public void setShowCode(String showCode) {
		this.showCode = showCode;
	}
	
	
	public void setUID(String uid) {
		this.uid = uid;
	}
	
	public void setBio(String bio) {
		this.bio = bio;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		// A null name becomes an empty string, so this never returns null.
		return name == null ? "" : name;
	}
}
