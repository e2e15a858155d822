/*
 * Shared helpers that Message, ReplyBody and SentBody use to build their XML text: values are
 * escaped, while element names are written as given.
 */
package com.obdario.msg.nio.mutual;

import java.util.Map;

/**
 * Writes the XML frame bodies: one element per field, values escaped.
 */
final class XmlFrames {

    private XmlFrames() {
    }

    static String escape(String value) {
        if (value == null) {
            return "";
        }
        // The & is replaced first so that the & of the entities added afterwards is not escaped
        // again; e.g. a<b&c becomes a&lt;b&amp;c.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * A null value gives an empty element such as <logo></logo>; other values go through
     * String.valueOf.
     */
    static void element(StringBuilder sb, String name, Object value) {
        sb.append('<').append(name).append('>').append(escape(value == null ? null : String.valueOf(value)))
                .append("</").append(name).append('>');
    }

    static void data(StringBuilder sb, Map<String, String> data) {
        sb.append("<data>");
        for (Map.Entry<String, String> entry : data.entrySet()) {
            element(sb, entry.getKey(), entry.getValue());
        }
        sb.append("</data>");
    }

    static final String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
}
