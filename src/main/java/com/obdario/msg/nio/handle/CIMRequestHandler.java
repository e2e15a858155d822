/*
 * Contract for handling one decoded SentBody from a session and returning the ReplyBody to send
 * back.
 */
package com.obdario.msg.nio.handle;

import com.obdario.msg.nio.mutual.ReplyBody;
import com.obdario.msg.nio.mutual.SentBody;

import org.apache.mina.core.session.IoSession;

public interface CIMRequestHandler {
    ReplyBody process(IoSession session, SentBody message);
}
