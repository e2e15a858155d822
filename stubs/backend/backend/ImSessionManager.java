/*
 * Stand-in for part of the IM server of the app's backend: the SessionManager that binds an
 * authenticated account to its push-link session, kept in a ConcurrentHashMap (and the account in
 * a session attribute for the way back).
 */
package backend;

import com.obdario.msg.nio.session.SessionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.core.session.IoSession;

public class ImSessionManager implements SessionManager {

    private static final String ACCOUNT = "account";

    private final ConcurrentHashMap<String, IoSession> sessions = new ConcurrentHashMap<>();

    @Override
    public void addSession(String account, IoSession session) {
        session.setAttribute(ACCOUNT, account);
        sessions.put(account, session);
    }

    @Override
    public void removeSession(String account) {
        sessions.remove(account);
    }

    /** Unbinds the session's account unless a newer session already took it over. */
    @Override
    public void removeSession(IoSession session) {
        String account = getAccount(session);
        if (account != null) {
            sessions.remove(account, session);
        }
    }

    @Override
    public String getAccount(IoSession session) {
        return (String) session.getAttribute(ACCOUNT);
    }

    @Override
    public IoSession getSession(String account) {
        return sessions.get(account);
    }

    @Override
    public boolean containsIoSession(IoSession session) {
        return sessions.containsValue(session);
    }

    @Override
    public Collection<IoSession> getSessions() {
        return new ArrayList<>(sessions.values());
    }
}
