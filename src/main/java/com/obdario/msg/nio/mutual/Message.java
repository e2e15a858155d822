/*
 * Data holder for one chat message that also writes its own XML. toString puts every field into a
 * child element of the message element, the shape that ClientMessageDecoder.parse reads back field
 * by field.
 */
package com.obdario.msg.nio.mutual;

import java.io.Serializable;

/**
 * A chat message pushed to a client. Its fields mirror the app's OfflineMessage: sender and
 * content are URL-encoded, the timestamp is in seconds.
 */
public class Message implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * type starts as an empty string and the setter maps null to empty, so getType never returns
     * null.
     */
    private String type = "";
    private int senderUserid;
    private int receiverUserid;
    private int sex;
    private int age;
    private String sender;
    private String receiver;
    private String logo;
    /**
     * Stays 0 when unset; the decoder also leaves 0 when the timestamp element is absent or empty.
     */
    private long timestamp;
    private String title;
    private String file;
    private String fileType;
    private String content;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type == null ? "" : type;
    }

    public int getSenderUserid() {
        return senderUserid;
    }

    public void setSenderUserid(int senderUserid) {
        this.senderUserid = senderUserid;
    }

    public int getReceiverUserid() {
        return receiverUserid;
    }

    public void setReceiverUserid(int receiverUserid) {
        this.receiverUserid = receiverUserid;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        // The output starts with the XML declaration and ends without any delimiter byte.
        // XmlFrames escapes each value and writes a null string as an empty element, so after a
        // round trip through parse a null sender comes back as an empty string, not null. Ints and
        // the timestamp are written in decimal and parse back unchanged, e.g. a senderUserid of 5
        // becomes <senderUserid>5</senderUserid>.
        StringBuilder sb = new StringBuilder(XmlFrames.HEADER).append("<message>");
        XmlFrames.element(sb, "type", type);
        XmlFrames.element(sb, "senderUserid", senderUserid);
        XmlFrames.element(sb, "receiverUserid", receiverUserid);
        XmlFrames.element(sb, "sex", sex);
        XmlFrames.element(sb, "age", age);
        XmlFrames.element(sb, "sender", sender);
        XmlFrames.element(sb, "receiver", receiver);
        XmlFrames.element(sb, "logo", logo);
        XmlFrames.element(sb, "timestamp", timestamp);
        XmlFrames.element(sb, "title", title);
        XmlFrames.element(sb, "file", file);
        XmlFrames.element(sb, "fileType", fileType);
        XmlFrames.element(sb, "content", content);
        return sb.append("</message>").toString();
    }
}
