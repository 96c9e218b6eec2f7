/*
 * Link table pairing a criterion with one of its values; each row is returned by
 * SessionsFilterCriteria.addValues and can itself be the target of a
 * Session_FilterCriteria_FilterCriteriaValue link.
 */
package com.dranovio.attendee.models;

import com.dranovio.persistence.annotation.JoinColumn;
import com.dranovio.persistence.annotation.JoinColumns;
import com.dranovio.persistence.annotation.Table;

@JoinColumns({
	@JoinColumn(name="criteria_id", references=SessionsFilterCriteria.class),
	@JoinColumn(name="criteriavalue_id", references=SessionsFilterCriteriaValue.class)
})@Table(name="SessionsFilterCriteria_SessionsFilterCriteriaValue")
public class SessionsFilterCriteria_SessionsFilterCriteriaValue extends LinkTable {

	public SessionsFilterCriteria_SessionsFilterCriteriaValue(ManagedObjectContext context) {
		super(context);
		
	}
	
}
