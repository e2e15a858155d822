/*
 * MINA decoder that rebuilds frames ending in 0x08 and parses each one as XML into a SentBody. The
 * SentBody holds the key element's text and the name and text of every child of the data element.
 * Bytes are copied one at a time into a buffer field, so a partial frame persists between doDecode
 * calls until its terminator arrives.
 */
package com.obdario.msg.nio.filter;

import com.obdario.msg.nio.mutual.SentBody;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ServerMessageDecoder extends CumulativeProtocolDecoder {

    private final Charset charset = Charset.forName("UTF-8");
    private IoBuffer buff = IoBuffer.allocate(320).setAutoExpand(true);

    @Override
    public boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws IOException, ParserConfigurationException, SAXException {
        boolean hasPackage = false;
        // Stops at the first 0x08 and leaves any later bytes in `in`. Returning true makes
        // CumulativeProtocolDecoder call again for those bytes; false waits for more data. For
        // example, with input A B 0x08 C, the frame "AB" is decoded and C is left for the next
        // call.
        while (in.hasRemaining()) {
            byte b = in.get();
            if (b == 0x08) {
                hasPackage = true;
                break;
            } else {
                buff.put(b);
            }
        }
        if (hasPackage) {
            buff.flip();
            byte[] fragment = new byte[buff.limit()];
            buff.get(fragment);
            String xml = new String(fragment, charset);
            // Resets the buffer so the next frame starts empty.
            buff.clear();

            SentBody message = new SentBody();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // reject DOCTYPE declarations so external entities are never resolved
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // parser does not support this feature
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(new ByteArrayInputStream(xml.getBytes(charset)));
            // Only the first key and data elements are read. If either is absent, item(0) returns
            // null and the following call throws.
            Node key = document.getElementsByTagName("key").item(0);
            message.setKey(key.getTextContent());
            Node data = document.getElementsByTagName("data").item(0);
            NodeList fields = data.getChildNodes();
            // Child nodes include any whitespace text between elements, which DOM names #text, so
            // that text is stored in the data as well.
            for (int i=0; i< fields.getLength(); i++) {
                Node item = fields.item(i);
                message.getData().put(item.getNodeName(), item.getTextContent());
            }
            out.write(message);
        }
        return hasPackage;
    }
}
