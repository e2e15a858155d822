/*
 * Base for all mapped rows: it supplies the autoincrement _id and the created_at and updated_at
 * timestamps, and derives each table name from the class name.
 */
package com.ixbetra.du.db;

import java.util.Locale;

public abstract class BaseModel {

	@Column(type = Column.ColumnType.INTEGER, name = "_id", primaryKey = true, autoIncrement = true)
	public long id = -1;
	
	@Column(type=Column.ColumnType.INTEGER, name = "created_at", nullable = false)
	public long createdAt;
	
	@Column(type=Column.ColumnType.INTEGER, name = "updated_at", nullable = false)
	public long updatedAt;
	
	/**
	 * Splits camel case with underscores, lowercases the result and appends s, so DuMessage
	 * becomes du_messages. A name starting with a lowercase i also gets an i appended.
	 */
	public static String getTableName(Class<?> klass) {
		String name = klass.getSimpleName();
		name = name.replaceAll("(?:(?<=[a-z])(?=[A-Z]))|(?:(?<=\\w)(?=[A-Z][a-z]))", "_"); //$NON-NLS-1$ //$NON-NLS-2$
		if (name.startsWith("i")) {
			name = name + "i"; //$NON-NLS-1$
		}
		return name.toLowerCase(Locale.US) + "s"; //$NON-NLS-1$
	}
	
	/**
	 * Stays true after insert, because insert does not write the new _id back.
	 */
	public boolean isNewRecord(){
		return this.id == -1;
	}
	
	@Override
	public boolean equals(Object o) {
		BaseModel model = (BaseModel) o;
		return (model != null && model.id == this.id);
	}
}
