/*
 * Maps a province row with a NOT NULL name and province_id.
 */
package com.ixbetra.du.db;

public class Province extends BaseModel {
	
	@Column(type=Column.ColumnType.TEXT, nullable = false)
	public String province;
	@Column(type=Column.ColumnType.INTEGER, name = "province_id", nullable = false)
	public int provinceID;
}
