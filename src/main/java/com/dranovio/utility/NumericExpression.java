/*
 * Compares an int or long field with a value parsed by Long.parseLong, which throws on non-numeric
 * text; getLong widens int fields.
 */
package com.dranovio.utility;

import java.lang.reflect.Field;

final class NumericExpression extends Expression {

	long value;
	
	public NumericExpression(Field field, String value, boolean negate) {
		super(field, negate);
		this.value = Long.parseLong(value);
	}

	@Override
	public boolean doesFieldMatch(Object object) throws IllegalArgumentException, IllegalAccessException {
		return value == field.getLong(object);
	}
	
	public Object getValue(){
		return value;
	}

}
