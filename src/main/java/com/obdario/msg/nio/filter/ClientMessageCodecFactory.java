/*
 * Returns the same encoder and decoder for every session and ignores the session argument.
 */
package com.obdario.msg.nio.filter;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * Codec of the client side: {@link ClientMessageEncoder} out, {@link ClientMessageDecoder} in.
 * Both keep no state of their own, so one pair serves every session.
 */
public class ClientMessageCodecFactory implements ProtocolCodecFactory {

    /**
     * Created once with the factory. Sharing works because the decoder's pending bytes live in the
     * buffer that mina keeps per session, not in this object.
     */
    private final ClientMessageEncoder encoder = new ClientMessageEncoder();
    private final ClientMessageDecoder decoder = new ClientMessageDecoder();

    @Override
    public ProtocolEncoder getEncoder(IoSession session) {
        return encoder;
    }

    @Override
    public ProtocolDecoder getDecoder(IoSession session) {
        return decoder;
    }
}
