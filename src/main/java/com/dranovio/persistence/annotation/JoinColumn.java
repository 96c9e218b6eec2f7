package com.dranovio.persistence.annotation;

/**
 * Annotation to normally annotate foreign key column fields.
 */
public @interface JoinColumn {
	
	/**
	 * The name of the column this points to.
	 */
	public String name();
	
	/**
	 * The model class this points to.
	 */
	public Class<?> references();
	
}
