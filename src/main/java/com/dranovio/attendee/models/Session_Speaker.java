/*
 * Link table joining sessions to speakers through session_id and speaker_id; Session.addSpeaker
 * and removeSpeaker add and drop its rows through the context.
 */
package com.dranovio.attendee.models;

import com.dranovio.persistence.annotation.JoinColumn;
import com.dranovio.persistence.annotation.JoinColumns;
import com.dranovio.persistence.annotation.Table;

@JoinColumns({
	@JoinColumn(name="session_id", references=Session.class),
	@JoinColumn(name="speaker_id", references=Speaker.class)
})@Table(name="Session_Speaker")
public class Session_Speaker extends LinkTable {

	public Session_Speaker(ManagedObjectContext context) {
		super(context);
	}
}
