/*
 * Holds one SessionsFilterCriteria row with uid, name and sequence, read from JSON keys that
 * differ from the column names. The static lookup finds a criterion by uid in the context or
 * creates one, flags it dirty and registers it. addValues then ties a SessionsFilterCriteriaValue
 * to it through a link row that a Session can reference.
 */
package com.dranovio.attendee.models;

import com.dranovio.persistence.annotation.Column;
import com.dranovio.persistence.annotation.Table;

@Table(name="SessionsFilterCriteria")
public class SessionsFilterCriteria extends HelperSQLObject{
	
	/**
	 * Incoming keys map id to uid, desc to name and seq_num to sequence.
	 */
	public static class JSON extends Event.JSON {
		public static final String UID = "id";
		public static final String NAME = "desc";
		public static final String SEQUENCE = "seq_num";
	}	
	
	public static class Columns {
		public static final String UID = "uid";
		public static final String NAME = "name";
		public static final String SEQUENCE = "sequence";
		
	}
	
	@Column(name = Columns.UID)
	public String uid;
	
	@Column(name = Columns.NAME)
	public String name;
	
	/**
	 * Stored as a String here, unlike the int sequence of ProductCategory.
	 */
	@Column(name = Columns.SEQUENCE)
	public String sequence;
	
	public SessionsFilterCriteria(ManagedObjectContext context) {
		super(context);
		this.context = context;
	}
	/**
	 * Never returns null; a miss creates and registers a criterion with this uid.
	 */
	public static SessionsFilterCriteria getSessionsFilterCriteria(ManagedObjectContext context, String newUID)
	{
		SessionsFilterCriteria returnCriteria = context.findSessionsFilterCriteriaByUID(newUID);
		
		if (returnCriteria == null) {
			returnCriteria = createNewSessionsFilterCriteria(context, newUID);
		}
		
		return returnCriteria;
	}
	public static SessionsFilterCriteria createNewSessionsFilterCriteria(ManagedObjectContext context, String newUID)
	{
		SessionsFilterCriteria newCriterion = new SessionsFilterCriteria(context);
		newCriterion.setUID(newUID);
		newCriterion.setRecordDirty(true);
		context.addObject(newCriterion);

		return newCriterion;
	}
	
	public String getUID()
	{
		return uid;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setUID(String newUID)
	{
		uid = newUID;
	}
	
	public void setName(String newName)
	{
		name = newName;
	}
	
	

	public String getSequence() {
		return sequence;
	}
	public void setSequence(String sequence) {
		this.sequence = sequence;
	}
	
	public SessionsFilterCriteria_SessionsFilterCriteriaValue addValues(SessionsFilterCriteriaValue 
																		value) {
		// Returns the new link row rather than the value, and that row is what
		// Session.addFilterCriteriaAndValue takes.
		return context.addRelationship(SessionsFilterCriteria_SessionsFilterCriteriaValue.class, this, value, true);
	}
	
	@Override
	public String toString() {
		return name;
	}
}
