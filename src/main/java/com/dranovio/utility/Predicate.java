package com.dranovio.utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins field comparisons such as name="Ann" id!=3 with AND. An empty predicate matches
 * everything.
 */
public final class Predicate {
	
	List<Expression> expressions;
	
	public Predicate(String implicitPredicate, Class<?> object) {
		expressions = compile(implicitPredicate, object);
	}
	
	public boolean matches(Object object){
		boolean returnValue = true;
		// &= does not short-circuit, so every expression is evaluated.
		for(Expression e : expressions)
			returnValue &= e.matches(object);
		return returnValue;
	}
	
	private static List<Expression> compile(String predicate, Class<?> object){
		int expressionCount = 0, start, end, fieldStart;
		String fieldName;
		boolean negate;
		
		// The number of '=' characters outside speech marks decides how many expressions are parsed.
		boolean quoted = false;
		for(int i=0; i<predicate.length(); i++)
			if(predicate.charAt(i) == '"')
				quoted = !quoted;
			else if(!quoted && predicate.charAt(i) == '=')
				expressionCount++;
		
		List<Expression> expressions = new ArrayList<Expression>(expressionCount);
		start = 0;
		
		for(int i=0; i<expressionCount; i++){
			// Store the name of the field.
			end = predicate.indexOf("=", start);
			// Check if this is a != comparison or a simple = one.
			if(predicate.charAt(end - 1) == '!'){
				negate = true;
				end--;
			} else {
				negate = false;
			}
			
			fieldName = predicate.substring(start, end).trim();
			
			// Now take the value, the encasing speech marks are
			// optional, so we have to check if they exist.
			if(predicate.charAt(end + 1) == '"' || (predicate.length() > end + 2 && predicate.charAt(end + 2) == '"')){
				// The value is the text between the speech marks.
				start = predicate.indexOf("\"", end) + 1;
				end = predicate.indexOf("\"", start);
				
				String value = predicate.substring(start, end).trim();
				
				expressions.add(Expression.create(object, fieldName, value, negate));
				
				start = end + 1;
			} else {
				// No speech marks, the value runs up to the next space.
				fieldStart = !negate ? end + 1 : end + 2;
				
				while(predicate.charAt(fieldStart) == ' ')
					fieldStart++;
				
				end = predicate.indexOf(" ", fieldStart);
				// An unquoted last value runs to the end of the string.
				if(end == -1)
					end = predicate.length();
				
				String value = predicate.substring(fieldStart, end).trim();
				
				expressions.add(Expression.create(object, fieldName, value, negate));
				
				start = end;
			}
			
		}
		
		return expressions;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		for(int i=0; i<expressions.size(); i++){
			if(sb.length() > 0)
				sb.append(" ");
			
			sb.append(expressions.get(i));
		}
		
		return sb.toString();
	}

}
