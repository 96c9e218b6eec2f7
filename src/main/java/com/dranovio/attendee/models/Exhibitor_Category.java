package com.dranovio.attendee.models;

import com.dranovio.persistence.annotation.JoinColumn;
import com.dranovio.persistence.annotation.JoinColumns;
import com.dranovio.persistence.annotation.Table;

/**
 * Link table joining Exhibitor rows to their exhibitor categories (ProductCategory rows of type "exh").
 */
@JoinColumns({
	@JoinColumn(name="exhibitor_id", references=Exhibitor.class),
	@JoinColumn(name="category_id", references=ProductCategory.class)
})@Table(name="Exhibitor_Category")
public class Exhibitor_Category extends LinkTable {

	public Exhibitor_Category(ManagedObjectContext context) {
		super(context);
	}
}
