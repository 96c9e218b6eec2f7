/*
 * Link table whose ques_id column refers to CategoryQuestion rows and whose ans_id column refers
 * to CategoryAnswer rows; it only passes its context to LinkTable.
 */
package com.dranovio.attendee.models;

import com.dranovio.persistence.annotation.JoinColumn;
import com.dranovio.persistence.annotation.JoinColumns;
import com.dranovio.persistence.annotation.Table;

@Table(name = "Category_Question_Answer")
@JoinColumns({ @JoinColumn(name = "ques_id", references = CategoryQuestion.class),
	@JoinColumn(name = "ans_id", references = CategoryAnswer.class) })
public class Category_Question_Answer extends LinkTable
{

    public Category_Question_Answer(ManagedObjectContext context)
    {
	    super(context);
    }
	
}
