package com.dranovio.attendee.models;

import com.dranovio.persistence.annotation.JoinColumn;
import com.dranovio.persistence.annotation.JoinColumns;
import com.dranovio.persistence.annotation.Table;

/**
 * Link table joining Product rows to the categories (ProductCategory rows) they are listed under.
 */
@JoinColumns({
	@JoinColumn(name="product_id", references=Product.class),
	@JoinColumn(name="category_id", references=ProductCategory.class)
})@Table(name="Product_ExhibitorCategories")
public class Product_ExhibitorCategories extends LinkTable {

	public Product_ExhibitorCategories(ManagedObjectContext context) {
		super(context);
	}
}
