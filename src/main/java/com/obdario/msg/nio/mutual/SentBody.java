/*
 * Request frame holding a key and ordered name-value fields, written as sent XML by toString.
 */
package com.obdario.msg.nio.mutual;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request from the client: a key and its data fields.
 */
public class SentBody implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;

    private final Map<String, String> data = new LinkedHashMap<String, String>();

    /**
     * Set in milliseconds when the object is created and written as the timestamp element.
     */
    private long timestamp = System.currentTimeMillis();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Putting a name that already exists replaces its value but keeps its first position, since
     * LinkedHashMap order follows first insertion.
     */
    public void put(String name, String value) {
        data.put(name, value);
    }

    public Map<String, String> getData() {
        return data;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(XmlFrames.HEADER).append("<sent>");
        XmlFrames.element(sb, "key", key);
        XmlFrames.element(sb, "timestamp", timestamp);
        XmlFrames.data(sb, data);
        return sb.append("</sent>").toString();
    }
}
