/*
 * Maps a row of the CategoryAnswer table, with its uid, sequence and answer columns, to an object
 * linked one-to-one with a CategoryQuestion through the Category_Question_Answer join table.
 * getCategoryAnswer looks the answer up by uid in the ManagedObjectContext and creates one only
 * when none is found. Creation saves the context twice: once after the new answer is added, and
 * again after it is related to its question.
 */
package com.dranovio.attendee.models;

import com.dranovio.persistence.annotation.Column;
import com.dranovio.persistence.annotation.JoinTable;
import com.dranovio.persistence.annotation.OneToOne;
import com.dranovio.persistence.annotation.Table;

@Table(name = "CategoryAnswer")
public class CategoryAnswer extends HelperSQLObject
{

	public static class Columns
	{
		public static final String			UID						= "uid";
		public static final String			SEQUENCE				= "sequence";
		public static final String			ANSWER					= "answer";

	}

	@Column(name = Columns.UID)
	public String							uid;
	@Column(name = Columns.SEQUENCE)
	public int								sequence;
	@Column(name = Columns.ANSWER)
	public String							answer;
	/**
	 * setCategoryQuestion never assigns this field; it records the link through the context
	 * instead.
	 */
	@JoinTable(Category_Question_Answer.class)
	@OneToOne
	public CategoryQuestion				categoryQuestion;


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


	public String getAnswer()
	{
		return answer;
	}


	public void setAnswer(String answer)
	{
		this.answer = answer;
	}


	public CategoryQuestion getCategoryQuestion()
	{
		return categoryQuestion;
	}


	public void setCategoryQuestion(CategoryQuestion categoryQuestion)
	{
		// Uses the context inherited from HelperSQLObject and marks the record dirty, but does not
		// save; callers save afterwards.
		context.addCategoryQuestionAnswer(categoryQuestion, this);
		setRecordDirty(true);
	}


	public static CategoryAnswer getCategoryAnswer(ManagedObjectContext conext, String uid, String answer,
			int sequence, CategoryQuestion categoryQuestion)
	{
		// When a match exists it is returned unchanged, and the answer, sequence and question
		// arguments are ignored.
		CategoryAnswer categoryAnswer = conext.findCategoryAnswerByUid(uid);
		if (categoryAnswer == null)
		{
			categoryAnswer = createCategoryAnswer(conext, uid, answer, sequence, categoryQuestion);
		}
		return categoryAnswer;
	}


	/**
	 * Creates a new category answer with the given parameters and adds it to the objects that are persisted when
	 * mConext saves. The answer is added to mConext before it is related to its question.
	 */
	public static CategoryAnswer createCategoryAnswer(ManagedObjectContext mConext, String uid, String answer,
			int sequence, CategoryQuestion categoryQuestion)
	{
		CategoryAnswer categoryAnswer = new CategoryAnswer(mConext);
		categoryAnswer.setUid(uid);
		categoryAnswer.setAnswer(answer);
		categoryAnswer.setSequence(sequence);
		categoryAnswer.setRecordDirty(true);
		mConext.addObject(categoryAnswer);
		mConext.save();
		categoryAnswer.setCategoryQuestion(categoryQuestion);
		// This second save follows the link recorded by setCategoryQuestion, so that link is saved
		// as well.
		mConext.save();

		return categoryAnswer;
	}


	public CategoryAnswer(ManagedObjectContext mContext)
	{
		super(mContext);
	}

}
