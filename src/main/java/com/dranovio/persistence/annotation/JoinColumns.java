package com.dranovio.persistence.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to allow a persistent type to store multiple foreign keys.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface JoinColumns {
	
	/**
	 * Stores an array of {@link JoinColumn} instances.
	 */
	public JoinColumn[] value();
	
}
