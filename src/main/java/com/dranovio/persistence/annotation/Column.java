package com.dranovio.persistence.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to normally annotate persistent column fields.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Column {
	
	/**
	 * Sets the name of the column.
	 */
	public String name() default "";
	
	/**
	 * Sets the index of the foreign key field array that this field points to.
	 */
	public int joinColumnIndex() default -1;
	
}
