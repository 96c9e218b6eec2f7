/*
 * Compares a String field with the stored value after treating null or any casing of "null" as
 * empty and trimming both. The stored value is normalised in place on each call, so getValue
 * returns it normalised afterwards.
 */
package com.dranovio.utility;

import java.lang.reflect.Field;

final class StringExpression extends Expression {

	String value;
	
	public StringExpression(Field field, String value, boolean negate) {
		super(field, negate);
		this.value = value;
	}

	@Override
	public boolean doesFieldMatch(Object object) throws IllegalArgumentException, IllegalAccessException {
		String fieldValue = (String) field.get(object);
		
		if (fieldValue == null)
			fieldValue = "";
		else if(fieldValue.toLowerCase().equals("null"))
			fieldValue = "";
		else
			fieldValue = fieldValue.trim();
			
		
		if (value == null)
			value = "";
		else if(value.toLowerCase().equals("null"))
			value = "";
		else
			value = value.trim();
		
		return fieldValue.equals(value);
	}
	
	public Object getValue(){
		return value;
	}

}
