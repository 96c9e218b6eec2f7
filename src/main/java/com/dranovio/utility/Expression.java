/*
 * Base for single-field comparisons that read a public field by reflection and let the subclass
 * compare it. create picks StringExpression, NumericExpression for int or long, or
 * BooleanExpression by the field's type, returning null for other types or a missing field.
 * matches inverts the result when negate is set, and toString prints field, = or !=, then value.
 */
package com.dranovio.utility;

import java.lang.reflect.Field;

abstract class Expression {
	
	protected Field field;
	protected boolean negate;
	
	public static Expression create(Class<?> object, String field, String value, boolean negate){
		Expression expression = null;
		
		try {
			// getField finds only public fields, including inherited ones.
			Field innerField = object.getField(field);
			
			Class<?> departureClass = innerField.getType();
			
			if(departureClass == String.class)
				expression = new StringExpression(innerField, value, negate);
			else if(departureClass == int.class || departureClass == long.class)
				expression = new NumericExpression(innerField, value, negate);
			else if(departureClass == boolean.class)
				expression = new BooleanExpression(innerField, value, negate);
			
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		
		return expression;
	}
	
	protected Expression(Field field, boolean negate){
		this.field = field;
		this.negate = negate;
	}
	
	public final boolean matches(Object object){
		try {
			boolean doesFieldMatch = doesFieldMatch(object);
			
			if(negate){
				if(doesFieldMatch)
					return false;
				
				doesFieldMatch = true;
			}
				
			return doesFieldMatch;
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
		// Reflection errors are printed and count as no match, even when negated.
		return false;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(field.getName());
		sb.append(negate ? "!=" : "=");
		sb.append(getValue());
		return sb.toString();
	}
	
	protected abstract boolean doesFieldMatch(Object object) throws IllegalArgumentException, IllegalAccessException;
	protected abstract Object getValue();
	
}
