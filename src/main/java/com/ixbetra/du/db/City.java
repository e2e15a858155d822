/*
 * Maps a city row with a NOT NULL name, city_id and father_id, all read from the region database.
 */
package com.ixbetra.du.db;

public class City extends BaseModel {
	
	@Column(type=Column.ColumnType.TEXT, nullable = false)
	public String city;
	@Column(type=Column.ColumnType.INTEGER, name = "city_id", nullable = false)
	public int cityID;
	@Column(type=Column.ColumnType.INTEGER, name = "father_id", nullable = false)
	public int fatherID;
}
