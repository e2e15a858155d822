/*
 * Maps one row of filter settings per user_id, which FilterRecordDao.findByUserId reads back.
 * Every column is a NOT NULL integer, so each int field is narrowed from the Long that BaseDao
 * reads.
 */
package com.ixbetra.du.db;

public class FilterRecord extends BaseModel {
	
	@Column(type=Column.ColumnType.INTEGER, name = "user_id", nullable = false)
	public int userId;
	@Column(type=Column.ColumnType.INTEGER, nullable = false)
	public int sex;
	@Column(type=Column.ColumnType.INTEGER, name = "min_age", nullable = false)
	public int minAge;
	@Column(type=Column.ColumnType.INTEGER, name = "max_age", nullable = false)
	public int maxAge;
	@Column(type=Column.ColumnType.INTEGER, name = "marriage_status", nullable = false)
	public int marriageStatus;
	@Column(type=Column.ColumnType.INTEGER, name = "children_info", nullable = false)
	public int childrenInfo;
	@Column(type=Column.ColumnType.INTEGER, name = "login_status", nullable = false)
	public int loginStatus;
	@Column(type=Column.ColumnType.INTEGER, name = "not_limited", nullable = false)
	public int notLimited;
}
