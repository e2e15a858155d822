/*
 * Stand-in for part of the IM server of the app's backend: the CLIENT_AUTH handler. It trusts the
 * "account" data field (the client sends no token), binds it to the session and replies
 * {client_auth, 200}; without an account it replies 400.
 */
package backend;

import com.obdario.msg.nio.constant.CIMConstant;
import com.obdario.msg.nio.handle.CIMRequestHandler;
import com.obdario.msg.nio.mutual.ReplyBody;
import com.obdario.msg.nio.mutual.SentBody;
import com.obdario.msg.nio.session.SessionManager;

import org.apache.mina.core.session.IoSession;

public class AuthHandler implements CIMRequestHandler {

    private final SessionManager sessions;

    public AuthHandler(SessionManager sessions) {
        this.sessions = sessions;
    }

    @Override
    public ReplyBody process(IoSession session, SentBody body) {
        ReplyBody reply = new ReplyBody();
        reply.setKey(CIMConstant.RequestKey.CLIENT_AUTH);
        String account = body.getData().get("account");
        if (account == null || account.isEmpty()) {
            reply.setCode("400");
            return reply;
        }
        sessions.addSession(account, session);
        reply.setCode(CIMConstant.ReturnCode.CODE_200);
        return reply;
    }
}
