/*
 * Link table pairing a CategoryQuestion with a Product through its question_id and product_id join
 * columns; the class adds nothing beyond handing its context to LinkTable.
 */
package com.dranovio.attendee.models;

import com.dranovio.persistence.annotation.JoinColumn;
import com.dranovio.persistence.annotation.JoinColumns;
import com.dranovio.persistence.annotation.Table;

@JoinColumns({
	@JoinColumn(name="question_id", references=CategoryQuestion.class),
	@JoinColumn(name="product_id", references=Product.class)
})@Table(name="Product_Category_Question")
public class Product_Category_Question extends LinkTable {
	
	public Product_Category_Question(ManagedObjectContext context) {
		super(context);
	}
}
