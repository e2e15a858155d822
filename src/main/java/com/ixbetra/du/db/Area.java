/*
 * Maps a region row with a NOT NULL text area name, a long area_id and a father_id.
 */
package com.ixbetra.du.db;

public class Area extends BaseModel {
	
	@Column(type=Column.ColumnType.TEXT, nullable = false)
	public String area;
	@Column(type=Column.ColumnType.INTEGER, name = "area_id", nullable = false)
	public long areaId;
	@Column(type=Column.ColumnType.INTEGER, name = "father_id", nullable = false)
	public long fatherId;

}
