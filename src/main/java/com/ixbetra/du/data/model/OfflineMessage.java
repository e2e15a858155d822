/*
 * Data holder for one stored message with sender and receiver ids and details. The content, sender
 * and receiver fields are private and are read only through getters that pass them through
 * MiscUtils.decodeUrl; the other fields are public and read directly.
 */
package com.ixbetra.du.data.model;

import com.ixbetra.du.pinyin.MiscUtils;

public class OfflineMessage {
    public String type;
    public int senderUserid;
    public int receiverUserid;
    public int sex;
    public int age;
    /// 发送方
    private String sender;
    /// 接收方
    private String receiver;
    public String logo;
    public long timestamp;
    /// 标题
    public String title;
    /// 文件
    public String file;
    public String fileType;
    private String content;

    public String getContent() {
        return MiscUtils.decodeUrl(content);
    }

    public String getSender() {
        return MiscUtils.decodeUrl(sender);
    }

    public String getReceiver() {
        return MiscUtils.decodeUrl(receiver);
    }
}
