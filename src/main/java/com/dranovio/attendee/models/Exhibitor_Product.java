package com.dranovio.attendee.models;

import com.dranovio.persistence.annotation.JoinColumn;
import com.dranovio.persistence.annotation.JoinColumns;
import com.dranovio.persistence.annotation.Table;

/**
 * Link table joining Exhibitor rows to the Product rows they show.
 */
@JoinColumns({
	@JoinColumn(name="exhibitor_id", references=Exhibitor.class),
	@JoinColumn(name="product_id", references=Product.class)
})@Table(name="Exhibitor_Product")
public class Exhibitor_Product extends LinkTable {

	public Exhibitor_Product(ManagedObjectContext context) {
		super(context);
	}
}
