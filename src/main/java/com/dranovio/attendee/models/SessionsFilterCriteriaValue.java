/*
 * Holds one named filter value row with a single name column. The static lookup finds a value by
 * name in the context and, on a miss, creates one, flags it dirty and registers it.
 */
package com.dranovio.attendee.models;

import com.dranovio.persistence.annotation.Column;
import com.dranovio.persistence.annotation.Table;

@Table(name="SessionsFilterCriteriaValue")
public class SessionsFilterCriteriaValue  extends HelperSQLObject{
	
	
	public static class Columns {
		public static final String NAME = "name";
	}
	
	
	@Column(name = Columns.NAME)
	public String name;
	
	public SessionsFilterCriteriaValue(ManagedObjectContext context) {
		super(context);
		this.context = context;
	}
	
	/**
	 * Keyed by name because this table has no uid column.
	 */
	public static SessionsFilterCriteriaValue getSessionsFilterCriteriaValue(ManagedObjectContext context, String name)
	{
		SessionsFilterCriteriaValue returnCategory = context.findSessionsFilterCriteriaValueByName(name);
		
		if (returnCategory == null)
		{
			returnCategory = createNewSessionsFilterCriteriaValue(context, name);
		}
		
		return returnCategory;
	}
	
	public static SessionsFilterCriteriaValue createNewSessionsFilterCriteriaValue(ManagedObjectContext context, String name)
	{
		SessionsFilterCriteriaValue newCriteriaValue = new SessionsFilterCriteriaValue(context);
		newCriteriaValue.setRecordDirty(true);
		context.addObject(newCriteriaValue);
		return newCriteriaValue;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String newName)
	{
		name = newName;
	}
	
	@Override
	public String toString() {
		// Returns the raw name, which may be null.
		return name;
	}
}
