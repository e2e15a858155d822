/*
 * Registry contract that maps account names to connected MINA sessions. It supports lookups in
 * both directions, removal by either key, and a collection of all sessions.
 */
package com.obdario.msg.nio.session;

import java.util.Collection;

import org.apache.mina.core.session.IoSession;

/**
 * session manager, for manager the sessions of clients that has been connected
 */
public interface SessionManager {

    /**
     * The contract sets no rule for an account that is already present; each implementation
     * decides that case.
     */
    public void addSession(String account, IoSession session);

    public void removeSession(String account);

    public void removeSession(IoSession session);

    public String getAccount(IoSession session);

    public IoSession getSession(String account);

    public boolean containsIoSession(IoSession session);

    public Collection<IoSession> getSessions();

}
