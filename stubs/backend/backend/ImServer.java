/*
 * Stand-in for the IM server of the app's backend: a mina acceptor on 127.0.0.1 speaking the push
 * link's framing (ServerMessageDecoder per session, ServerMessageEncoder). Each SentBody is routed
 * by its key: client_heartbeat to the project's HeartbeatHandler, client_auth to AuthHandler,
 * which binds the account in an ImSessionManager. push() writes a Message to an account's session.
 */
package backend;

import com.obdario.msg.nio.constant.CIMConstant;
import com.obdario.msg.nio.filter.ServerMessageCodecFactory;
import com.obdario.msg.nio.handle.CIMRequestHandler;
import com.obdario.msg.nio.handle.HeartbeatHandler;
import com.obdario.msg.nio.mutual.Message;
import com.obdario.msg.nio.mutual.ReplyBody;
import com.obdario.msg.nio.mutual.SentBody;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

public class ImServer {

    private final int port;
    private final ImSessionManager sessions = new ImSessionManager();
    private final Map<String, CIMRequestHandler> handlers = Map.of(
            CIMConstant.RequestKey.CLIENT_HEARTBEAT, new HeartbeatHandler(),
            CIMConstant.RequestKey.CLIENT_AUTH, new AuthHandler(sessions));
    private NioSocketAcceptor acceptor;

    /** @param port the port to bind on 127.0.0.1; 0 takes any free one (see {@link #getPort()}) */
    public ImServer(int port) {
        this.port = port;
    }

    public synchronized void start() throws IOException {
        acceptor = new NioSocketAcceptor();
        acceptor.setReuseAddress(true);
        acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new ServerMessageCodecFactory()));
        acceptor.setHandler(new IoHandlerAdapter() {
            @Override
            public void messageReceived(IoSession session, Object message) {
                SentBody body = (SentBody) message;
                CIMRequestHandler handler = handlers.get(body.getKey());
                ReplyBody reply = handler == null ? null : handler.process(session, body);
                if (reply != null) {
                    session.write(reply);
                }
            }

            @Override
            public void sessionClosed(IoSession session) {
                sessions.removeSession(session);
            }

            @Override
            public void exceptionCaught(IoSession session, Throwable cause) {
                if (!(cause instanceof ProtocolDecoderException)) { // a bad frame is skipped
                    session.closeNow();
                }
            }
        });
        acceptor.bind(new InetSocketAddress("127.0.0.1", port));
    }

    public synchronized int getPort() {
        return acceptor.getLocalAddress().getPort();
    }

    public ImSessionManager getSessionManager() {
        return sessions;
    }

    /** Writes the message to the account's bound session; false when the account has none. */
    public boolean push(String account, Message message) {
        IoSession session = sessions.getSession(account);
        if (session == null || !session.isConnected()) {
            return false;
        }
        session.write(message);
        return true;
    }

    public synchronized void stop() {
        if (acceptor != null) {
            acceptor.dispose(true);
            acceptor = null;
        }
    }
}
