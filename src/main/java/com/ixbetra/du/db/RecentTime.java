/*
 * Maps one time value per user_id; both columns are NOT NULL integers, and time is kept as a long.
 */
package com.ixbetra.du.db;

public class RecentTime extends BaseModel {
    @Column(type = Column.ColumnType.INTEGER, name = "user_id", nullable = false)
    public int userId;
    @Column(type = Column.ColumnType.INTEGER, name = "time", nullable = false)
    public long time;
}
