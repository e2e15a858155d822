/*
 * MINA encoder for outgoing server messages. It frames each message like ClientMessageEncoder
 * does, as toString text in UTF-8 followed by a 0x08 terminator, so a peer splitting on 0x08 gets
 * one message per frame.
 */
package com.obdario.msg.nio.filter;

import java.io.UnsupportedEncodingException;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class ServerMessageEncoder extends ProtocolEncoderAdapter {

    @Override
    public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws UnsupportedEncodingException {
        IoBuffer buffer = IoBuffer.allocate(320).setAutoExpand(true);
        buffer.put(message.toString().getBytes("UTF-8"));
        buffer.put((byte) 0x08);
        buffer.flip();
        out.write(buffer);
    }

}
