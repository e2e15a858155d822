/*
 * All sessions share one encoder, while decoders are created lazily. The first getDecoder call for
 * a session stores a new decoder on it, and every later call for that session returns the same
 * object, so partial frames from different sessions never mix.
 */
package com.obdario.msg.nio.filter;

import org.apache.mina.core.session.AttributeKey;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * Codec of the server side: {@link ServerMessageEncoder} out, {@link ServerMessageDecoder} in.
 * The decoder keeps the unfinished frame in an instance field, so each session gets its own one,
 * kept in a session attribute (mina asks the factory for the decoder on every read).
 */
public class ServerMessageCodecFactory implements ProtocolCodecFactory {

    /**
     * The key is built from this class and a name, so it does not clash with attributes that other
     * code puts on the session.
     */
    private static final AttributeKey DECODER = new AttributeKey(ServerMessageCodecFactory.class, "decoder");

    private final ServerMessageEncoder encoder = new ServerMessageEncoder();

    @Override
    public ProtocolEncoder getEncoder(IoSession session) {
        return encoder;
    }

    @Override
    public ProtocolDecoder getDecoder(IoSession session) {
        ProtocolDecoder decoder = (ProtocolDecoder) session.getAttribute(DECODER);
        if (decoder == null) {
            decoder = new ServerMessageDecoder();
            session.setAttribute(DECODER, decoder);
        }
        return decoder;
    }
}
