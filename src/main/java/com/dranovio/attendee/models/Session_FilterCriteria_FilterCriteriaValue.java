/*
 * Link table tying a Session to a SessionsFilterCriteria_SessionsFilterCriteriaValue row, that is,
 * to one value under one criterion; Session.addFilterCriteriaAndValue creates these rows through
 * the context.
 */
package com.dranovio.attendee.models;

import com.dranovio.persistence.annotation.JoinColumn;
import com.dranovio.persistence.annotation.JoinColumns;
import com.dranovio.persistence.annotation.Table;

@JoinColumns({
	@JoinColumn(name="session_id", references=Session.class),
	@JoinColumn(name="criteria_value_id", references=SessionsFilterCriteria_SessionsFilterCriteriaValue.class)
})@Table(name="Session_FilterCriteria_FilterCriteriaValue")
public class Session_FilterCriteria_FilterCriteriaValue extends LinkTable {

	public Session_FilterCriteria_FilterCriteriaValue(ManagedObjectContext context) {
		super(context);
	}

}
