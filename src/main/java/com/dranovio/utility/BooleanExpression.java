/*
 * Matches a boolean field against a value parsed once: only "1" or "true", case-sensitive, give
 * true, and any other text gives false.
 */
package com.dranovio.utility;

import java.lang.reflect.Field;

final class BooleanExpression extends Expression {

	boolean value;
	
	public BooleanExpression(Field field, String value, boolean negate) {
		super(field, negate);
		this.value = value.equals("1") || value.equals("true");
	}

	@Override
	public boolean doesFieldMatch(Object object) throws IllegalArgumentException, IllegalAccessException {
		return value == field.getBoolean(object);
	}
	
	public Object getValue(){
		return value;
	}

}
