/*
 * Declares the Product_Image table, whose product_id column references Product and image_id
 * references Image, so each row pairs one product with one image; LinkTable supplies the row
 * behavior.
 */
package com.dranovio.attendee.models;

import com.dranovio.persistence.annotation.JoinColumn;
import com.dranovio.persistence.annotation.JoinColumns;
import com.dranovio.persistence.annotation.Table;

/**
 * Link table joining Product rows to their Image rows.
 */
@JoinColumns({
	@JoinColumn(name="product_id", references=Product.class),
	@JoinColumn(name="image_id", references=Image.class)
})@Table(name="Product_Image")
public class Product_Image extends LinkTable {

	public Product_Image(ManagedObjectContext context) {
		super(context);
	}
}
