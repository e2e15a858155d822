/*
 * Maps a row linking a sender to a recipient, with the recipient's optional name, sex and icon
 * URL.
 */
package com.ixbetra.du.db;

public class RecUser extends BaseModel {
    @Column(type = Column.ColumnType.INTEGER, name = "send_user_id", nullable = false)
    public int sendUserId;
    @Column(type = Column.ColumnType.INTEGER, name = "rec_user_id", nullable = false)
    public int recUserId;
    /**
     * Nullable, so a null name is stored as SQL NULL rather than as an empty string.
     */
    @Column(type = Column.ColumnType.TEXT)
    public String name;
    @Column(type = Column.ColumnType.INTEGER)
    public int sex;
    @Column(type = Column.ColumnType.TEXT, name = "icon_url")
    public String iconUrl;
}
