/*
 * Holds one ProductCategory table row, with each annotated public field bound to the column named
 * in Columns. The static lookup asks the ManagedObjectContext for a category by uid and type. On a
 * miss it builds one, sets its uid and type, flags it dirty and registers it with the context, so
 * a repeat call with the same pair finds the registered object.
 */
package com.dranovio.attendee.models;

import com.dranovio.persistence.annotation.Column;
import com.dranovio.persistence.annotation.Table;

@Table(name="ProductCategory")
public class ProductCategory extends HelperSQLObject{
	
	public static class Columns {
		public static final String UID = "uid";
		public static final String NAME = "name";
		public static final String SEQUENCE = "sequence";
		public static final String TYPE = "type";
	}
	
	@Column(name = Columns.UID)
	public String uid;
	
	@Column(name = Columns.NAME)
	public String name;
	
	@Column(name = Columns.SEQUENCE)
	public int sequence;
	
	@Column(name = Columns.TYPE)
	public String type;
	
	public ProductCategory(ManagedObjectContext context) 
	{
		super(context);
		this.context = context;
	}
	
	/**
	 * Never returns null: a lookup miss falls through to createNewExhibitorCategory with the same
	 * uid and type.
	 */
	public static ProductCategory getExhibitorCategoryForExhibitor(ManagedObjectContext context, String newUID, String type)
	{
		ProductCategory returnCategory = context.findExhibitorCategoryByUID(newUID, type);
		
		if (returnCategory == null)
		{
			returnCategory = createNewExhibitorCategory(context, newUID, type);
		}
		
		return returnCategory;
	}
	
	public static ProductCategory createNewExhibitorCategory(ManagedObjectContext context, String newUID, String type)
	{
		ProductCategory newCategory = new ProductCategory(context);
		newCategory.setUID(newUID);
		newCategory.setRecordDirty(true);
		newCategory.setType(type);
		context.addObject(newCategory);

		return newCategory;
	}
	
	public String getUID()
	{
		return uid;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setUID(String newUID)
	{
		uid = newUID;
	}
	
	public void setName(String newName)
	{
		name = newName;
	}
	
	@Override
	public String toString()
	{
		// Returns the raw name, so a category with no name set yields null.
		return name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}
}
