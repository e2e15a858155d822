/*
 * Each doDecode call takes at most one frame from the front of the buffer. parse builds a DOM tree
 * from it and copies the texts of child elements into a new Message or ReplyBody, which is written
 * on to the next filter. All helpers are static and allocate afresh on each call, so one instance
 * can serve many sessions at once.
 */
package com.obdario.msg.nio.filter;

import com.obdario.msg.nio.mutual.Message;
import com.obdario.msg.nio.mutual.ReplyBody;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Client side of the link: splits the input on 0x08 and turns each UTF-8 XML frame into a
 * {@link Message} (root {@code <message>}) or a {@link ReplyBody} (root {@code <reply>}).
 * It keeps no state of its own: an unfinished frame stays in the session's buffer, which
 * {@link CumulativeProtocolDecoder} keeps per session until the rest arrives.
 */
public class ClientMessageDecoder extends CumulativeProtocolDecoder {

    private static final byte END = 0x08;

    @Override
    protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
        // Scanning starts at position, not 0, because frames taken by earlier calls are already
        // consumed.
        for (int i = in.position(); i < in.limit(); i++) {
            if (in.get(i) == END) {
                // Example: a buffer holding A B 0x08 C with position 0 finds the delimiter at i=2,
                // copies 2 bytes, skips the delimiter and leaves position at 3. The next call
                // finds no delimiter in C and returns false.
                byte[] frame = new byte[i - in.position()];
                in.get(frame);
                in.get(); // the 0x08
                // Two delimiters in a row give an empty frame, which is consumed but produces no
                // output.
                if (frame.length > 0) {
                    out.write(parse(frame));
                }
                // The bytes and the delimiter are consumed before parse runs. Returning true makes
                // CumulativeProtocolDecoder call again while input remains.
                return true;
            }
        }
        // With no delimiter yet, nothing is consumed and the bytes wait in the session buffer for
        // more input.
        return false;
    }

    static Object parse(byte[] frame) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // reject DOCTYPE declarations so external entities are never resolved
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // parser does not support this feature
        }
        Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(frame)).getDocumentElement();
        // Texts of the root's direct child elements, looked up by name below; an element that is
        // not present gives null.
        Map<String, String> fields = children(root);
        if ("reply".equals(root.getTagName())) {
            ReplyBody reply = new ReplyBody();
            reply.setKey(fields.get("key"));
            reply.setCode(fields.get("code"));
            // getElementsByTagName searches all descendants, so the first data element at any
            // depth is used, and its children become the reply's data entries.
            NodeList data = root.getElementsByTagName("data");
            if (data.getLength() > 0) {
                reply.getData().putAll(children((Element) data.item(0)));
            }
            return reply;
        }
        if ("message".equals(root.getTagName())) {
            Message message = new Message();
            message.setType(fields.get("type"));
            message.setSenderUserid(toInt(fields.get("senderUserid")));
            message.setReceiverUserid(toInt(fields.get("receiverUserid")));
            message.setSex(toInt(fields.get("sex")));
            message.setAge(toInt(fields.get("age")));
            message.setSender(fields.get("sender"));
            message.setReceiver(fields.get("receiver"));
            message.setLogo(fields.get("logo"));
            String timestamp = fields.get("timestamp");
            // A timestamp that is absent or empty gives 0. Other text is trimmed and parsed, so a
            // non-number throws NumberFormatException.
            message.setTimestamp(timestamp == null || timestamp.length() == 0 ? 0L : Long.parseLong(timestamp.trim()));
            message.setTitle(fields.get("title"));
            message.setFile(fields.get("file"));
            message.setFileType(fields.get("fileType"));
            message.setContent(fields.get("content"));
            return message;
        }
        // Any root name other than reply or message fails the frame.
        throw new ProtocolDecoderException("unknown frame <" + root.getTagName() + ">");
    }

    /** Name to text of the element children of {@code parent}. */
    private static Map<String, String> children(Element parent) {
        // If a name repeats, the later element wins. getTextContent joins the text of nested
        // elements too, and non-element nodes such as whitespace between tags are skipped.
        Map<String, String> map = new HashMap<String, String>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                map.put(node.getNodeName(), node.getTextContent());
            }
        }
        return map;
    }

    private static int toInt(String value) {
        // Null or empty maps to 0. Otherwise whitespace is trimmed before parsing, so " 42 " gives
        // 42.
        return value == null || value.length() == 0 ? 0 : Integer.parseInt(value.trim());
    }
}
