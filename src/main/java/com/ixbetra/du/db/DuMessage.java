/*
 * Maps one chat message row, which is looked up by the self_id and user_id pair.
 */
package com.ixbetra.du.db;

public class DuMessage extends BaseModel {
    @Column(type = Column.ColumnType.INTEGER, name = "self_id", nullable = false)
    public int selfId;
    @Column(type = Column.ColumnType.INTEGER, name = "user_id", nullable = false)
    public int userId;
    @Column(type = Column.ColumnType.TEXT, nullable = false)
    public String content;
    @Column(type = Column.ColumnType.INTEGER, name = "show_time", nullable = false)
    public int showTime;
    /**
     * Separate from the inherited created_at: DuMessageDao orders and pages messages by this
     * column, while insert sets created_at.
     */
    @Column(type = Column.ColumnType.INTEGER, name = "create_time", nullable = false)
    public long createTime;//发送时间
    /**
     * countUnread counts the rows where is_send and is_read are both 0.
     */
    @Column(type = Column.ColumnType.INTEGER, name = "is_send", nullable = false)
    public int isSend;
    @Column(type = Column.ColumnType.INTEGER, name = "is_read", nullable = false)
    public int isRead;//是否已读
    @Column(type = Column.ColumnType.INTEGER, name = "state", nullable = false)
    public int state;//是否发送成功
    /**
     * Declared NOT NULL, so a null uri is stored as an empty string.
     */
    @Column(type = Column.ColumnType.TEXT, name = "file_uri", nullable = false)
    public String fileUri;
}
