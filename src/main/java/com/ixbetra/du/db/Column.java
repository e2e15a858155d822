/*
 * Marks a public model field as a table column; DatabaseHelper builds the column definition from
 * it, and BaseDao reads and writes values through it.
 */
package com.ixbetra.du.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
	enum ColumnType {
		 /**
		  * BLOB columns are created, but BaseDao neither reads nor writes them.
		  */
		 INTEGER, REAL, TEXT, BLOB; 
	}
	
	/** Column name. */
	public String name() default ""; //$NON-NLS-1$
	
	/**
	 * Setting this to false adds NOT NULL, and BaseDao then stores a null TEXT field as an empty
	 * string.
	 */
	public boolean nullable() default true;
	
	public boolean primaryKey() default false;//主键
	
	public boolean autoIncrement() default false;//自增列
	
	/** sqlite type. default is TEXT */
	public ColumnType type() default ColumnType.TEXT;
	
	
}
