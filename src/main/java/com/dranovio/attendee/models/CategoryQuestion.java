/*
 * Maps a row of the CategoryQuestion table, with its uid, sequence and question columns, to an
 * object linked one-to-one with a Product through the Product_Category_Question join table.
 * getCategoryQuestion reuses the question found by uid in the ManagedObjectContext or creates a
 * new one. Creation adds the object, saves, then relates the product. Because setTrendedProduct
 * saves on its own, the context is again saved twice.
 */
package com.dranovio.attendee.models;

import com.dranovio.persistence.annotation.Column;
import com.dranovio.persistence.annotation.JoinTable;
import com.dranovio.persistence.annotation.OneToOne;
import com.dranovio.persistence.annotation.Table;

@Table(name = "CategoryQuestion")
public class CategoryQuestion extends HelperSQLObject
{

	public static class Columns
	{
		public static final String			UID						= "uid";
		public static final String			SEQUENCE				= "sequence";
		public static final String			QUESTION				= "question";

	}

	@Column(name = Columns.UID)
	public String							uid;
	@Column(name = Columns.SEQUENCE)
	public int								sequence;
	@Column(name = Columns.QUESTION)
	public String							question;
	/**
	 * setTrendedProduct records the link through the context and never assigns this field.
	 */
	@JoinTable(Product_Category_Question.class)
	@OneToOne
	public Product							trendedProduct;

	public String getUid()
	{
		return uid;
	}

	public void setUid(String uid)
	{
		this.uid = uid;
	}

	public int getSequence()
	{
		return sequence;
	}

	public void setSequence(int sequence)
	{
		this.sequence = sequence;
	}

	public String getQuestion()
	{
		return question;
	}

	public void setQuestion(String question)
	{
		this.question = question;
	}

	public void setTrendedProduct(Product trendedProduct)
	{
		// Unlike CategoryAnswer's setter, this one saves the context itself after marking the
		// record dirty.
		context.addTrendedProduct(trendedProduct, this);
		setRecordDirty(true);
		context.save();
	}

	public Product getProduct()
	{
		return trendedProduct;
	}

	public static CategoryQuestion getCategoryQuestion(ManagedObjectContext conext, String uid, String question,
			int sequence, Product newProduct)
	{
		// An existing question is returned unchanged; the question, sequence and product arguments
		// are then ignored.
		CategoryQuestion categoryQuestion = conext.findCategoryQuestionByUid(uid);
		if (categoryQuestion == null)
		{
			categoryQuestion = createCategoryQuestion(conext, uid, question, sequence, newProduct);
		}
		return categoryQuestion;
	}

	public static CategoryQuestion createCategoryQuestion(ManagedObjectContext mConext, String uid, String question,
			int sequence, Product trendedProduct)
	{
		CategoryQuestion categoryQuestion = new CategoryQuestion(mConext);
		categoryQuestion.setUid(uid);
		categoryQuestion.setQuestion(question);
		categoryQuestion.setSequence(sequence);
		categoryQuestion.setRecordDirty(true);
		mConext.addObject(categoryQuestion);
		mConext.save();
		categoryQuestion.setTrendedProduct(trendedProduct);

		return categoryQuestion;
	}

	public CategoryQuestion(ManagedObjectContext mContext)
	{
		super(mContext);
	}

}
