/*
 * Answers a client heartbeat with a ReplyBody keyed CLIENT_HEARTBEAT with code CODE_200. It also
 * records the current time in milliseconds under the session's "heartbeat" attribute, marking when
 * that client was last heard from.
 */
package com.obdario.msg.nio.handle;

import com.obdario.msg.nio.constant.CIMConstant;
import com.obdario.msg.nio.mutual.ReplyBody;
import com.obdario.msg.nio.mutual.SentBody;

import org.apache.log4j.Logger;
import org.apache.mina.core.session.IoSession;

public class HeartbeatHandler implements CIMRequestHandler {

    protected final Logger logger = Logger.getLogger(HeartbeatHandler.class);

    @Override
    public ReplyBody process(IoSession session, SentBody message) {
        logger.warn("heartbeat... from " + session.getRemoteAddress().toString());
        ReplyBody reply = new ReplyBody();
        reply.setKey(CIMConstant.RequestKey.CLIENT_HEARTBEAT);
        reply.setCode(CIMConstant.ReturnCode.CODE_200);
        session.setAttribute("heartbeat", System.currentTimeMillis());
        return reply;
    }

}
