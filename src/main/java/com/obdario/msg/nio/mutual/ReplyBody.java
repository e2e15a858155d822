/*
 * Answer frame holding a key, a code and ordered data fields; toString writes them as reply XML
 * through XmlFrames.
 */
package com.obdario.msg.nio.mutual;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The server's answer to a SentBody: the request key, a return code and data fields.
 */
public class ReplyBody implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;

    private String code;

    /**
     * Keeps insertion order, so data elements are written in the order they were added. The map
     * itself is final and is filled through getData.
     */
    private final Map<String, String> data = new LinkedHashMap<String, String>();

    /**
     * Set in milliseconds at construction. ClientMessageDecoder never reads a timestamp element,
     * so a decoded reply carries the local time at which it was built.
     */
    private long timestamp = System.currentTimeMillis();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Map<String, String> getData() {
        return data;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(XmlFrames.HEADER).append("<reply>");
        XmlFrames.element(sb, "key", key);
        XmlFrames.element(sb, "timestamp", timestamp);
        XmlFrames.element(sb, "code", code);
        XmlFrames.data(sb, data);
        return sb.append("</reply>").toString();
    }
}
