/*
 * Owns the process's single push connection. connect and close are queued on one daemon thread, so
 * they never overlap. mina's I/O threads report session events through Link, and post relays each
 * event to the main looper, where the listeners are called in registration order. The only shared
 * link state is the volatile session: it is set when a session opens, cleared when that same
 * session closes, and read by send on whatever thread calls it. The connector is built lazily on
 * the worker thread and reused by every later connect.
 */
package com.obdario.msg.client.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obdario.msg.nio.constant.CIMConstant;
import com.obdario.msg.nio.filter.ClientMessageCodecFactory;
import com.obdario.msg.nio.mutual.Message;
import com.obdario.msg.nio.mutual.ReplyBody;
import com.obdario.msg.nio.mutual.SentBody;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * The client end of the push link: one TCP connection (mina) to the IM server, framed by
 * {@link ClientMessageCodecFactory}. connect and close run on a background thread; every listener
 * callback is delivered on the main thread. While nothing has been written for
 * {@link #HEARTBEAT_IDLE_SECONDS} a heartbeat SentBody goes out, which the server answers.
 */
public class CIMConnectorManager {

    /** Intent-extra keys of {@link CIMConnectorService}: the host (String) and port (int). */
    public static final String CIM_SERVIER_HOST = "CIM_SERVIER_HOST";
    public static final String CIM_SERVIER_PORT = "CIM_SERVIER_PORT";

    /** Writer-idle time after which a heartbeat is sent. */
    public static final int HEARTBEAT_IDLE_SECONDS = 180;
    private static final int CONNECT_TIMEOUT_MILLIS = 10 * 1000;

    /**
     * Event codes passed to post; SENT_FAILED is the default branch there.
     */
    private static final int CONNECTED = 0, FAILED = 1, CLOSED = 2, EXCEPTION = 3, MESSAGE = 4, REPLY = 5,
            SENT = 6, SENT_FAILED = 7;

    /**
     * Created once under the lock of getManager.
     */
    private static CIMConnectorManager manager;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so a listener that registers or removes listeners from inside a callback does
     * not disturb the loop in progress.
     */
    private final List<OnCIMMessageListener> listeners = new CopyOnWriteArrayList<OnCIMMessageListener>();
    /**
     * One thread runs connect and close strictly in call order; as a daemon thread it does not
     * keep the process alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "cim-connector");
            t.setDaemon(true);
            return t;
        }
    });
    /**
     * Touched only on the worker thread, through connect.
     */
    private NioSocketConnector connector;
    /**
     * Written on mina's threads and read by the worker and by callers of send, hence volatile.
     */
    private volatile IoSession session;

    private CIMConnectorManager() {
    }

    /** The one manager of the process (the link needs no context). */
    public static synchronized CIMConnectorManager getManager(Context context) {
        // The context is not used.
        if (manager == null) {
            manager = new CIMConnectorManager();
        }
        return manager;
    }

    public void registerMessageListener(OnCIMMessageListener listener) {
        // Prevents duplicate callbacks for the same listener; matching uses equals.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeMessageListener(OnCIMMessageListener listener) {
        listeners.remove(listener);
    }

    /**
     * Connects in the background and returns at once; then onConnectionSuccessful or
     * onConnectionFailed follows. Does nothing while a link is up.
     */
    public void connect(final String host, final int port) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // Checked on the worker, so a connect queued behind a successful one returns
                // without effect once sessionOpened has set the session.
                if (isConnected()) {
                    return;
                }
                Throwable cause;
                try {
                    ConnectFuture future = connector().connect(new InetSocketAddress(host, port));
                    // Blocks the worker for up to the 10 s connect timeout, so a close queued
                    // meanwhile waits for it.
                    future.awaitUninterruptibly();
                    if (future.isConnected()) {
                        // Success is reported only by sessionOpened, so listeners hear it once.
                        return; // sessionOpened reports it
                    }
                    cause = future.getException();
                } catch (RuntimeException e) {
                    cause = e;
                }
                // onConnectionFailed takes an Exception, so an Error or a null cause is wrapped in
                // a new Exception.
                post(FAILED, cause instanceof Exception ? cause : new Exception(cause), null);
            }
        });
    }

    private boolean isConnected() {
        IoSession s = session;
        return s != null && s.isConnected();
    }

    /**
     * Writes the body; onSentSuccessful or onSentFailed follows.
     *
     * @throws IllegalStateException when no link is up
     */
    public void send(final SentBody body) {
        IoSession s = session;
        // Fails at once on the caller's thread rather than through onSentFailed.
        if (s == null || !s.isConnected()) {
            throw new IllegalStateException("push link not connected");
        }
        // The write is asynchronous; its listener runs on a mina thread, and post moves the result
        // to the main thread.
        s.write(body).addListener(new IoFutureListener<WriteFuture>() {
            @Override
            public void operationComplete(WriteFuture future) {
                if (future.isWritten()) {
                    post(SENT, null, body);
                } else {
                    Throwable cause = future.getException();
                    post(SENT_FAILED, cause instanceof Exception ? cause : new Exception(cause), body);
                }
            }
        });
    }

    /** Closes the link in the background; onConnectionClosed follows when one was up. */
    public void close() {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                IoSession s = session;
                if (s != null) {
                    // Waits until the session is closed; sessionClosed then clears the session and
                    // reports CLOSED. With no session, nothing is reported.
                    s.closeNow().awaitUninterruptibly();
                }
            }
        });
    }

    private NioSocketConnector connector() {
        if (connector == null) {
            connector = new NioSocketConnector();
            connector.setConnectTimeoutMillis(CONNECT_TIMEOUT_MILLIS);
            connector.getSessionConfig().setKeepAlive(true);
            // After 180 s without a write, mina calls sessionIdle, which sends the heartbeat.
            connector.getSessionConfig().setIdleTime(IdleStatus.WRITER_IDLE, HEARTBEAT_IDLE_SECONDS);
            // The codec encodes outgoing SentBody objects and decodes incoming ones before they
            // reach Link.
            connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new ClientMessageCodecFactory()));
            connector.setHandler(new Link());
        }
        return connector;
    }

    /** Mina's events of the session, handed on to the listeners. */
    private class Link extends IoHandlerAdapter {

        @Override
        public void sessionOpened(IoSession s) {
            // Set before the event is posted, so a listener can call send from
            // onConnectionSuccessful.
            session = s;
            post(CONNECTED, null, null);
        }

        @Override
        public void sessionClosed(IoSession s) {
            // Clears only the current session, so a late close of an old session leaves a newer
            // one in place.
            if (session == s) {
                session = null;
            }
            post(CLOSED, null, null);
        }

        @Override
        public void sessionIdle(IoSession s, IdleStatus status) {
            SentBody heartbeat = new SentBody();
            heartbeat.setKey(CIMConstant.RequestKey.CLIENT_HEARTBEAT);
            // Written directly rather than through send, so no onSentSuccessful or onSentFailed
            // follows.
            s.write(heartbeat);
        }

        @Override
        public void messageReceived(IoSession s, Object message) {
            // Anything that is not a Message is cast to ReplyBody in post, so the codec must
            // produce only these two types.
            post(message instanceof Message ? MESSAGE : REPLY, message, null);
        }

        @Override
        public void exceptionCaught(IoSession s, Throwable cause) {
            post(EXCEPTION, cause, null);
        }
    }

    private void post(final int event, final Object arg, final SentBody body) {
        main.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread, and each event reaches every listener in registration
                // order.
                for (OnCIMMessageListener l : listeners) {
                    switch (event) {
                        case CONNECTED: l.onConnectionSuccessful(); break;
                        case FAILED: l.onConnectionFailed((Exception) arg); break;
                        case CLOSED: l.onConnectionClosed(); break;
                        case EXCEPTION: l.onExceptionCaught((Throwable) arg); break;
                        case MESSAGE: l.onMessageReceived((Message) arg); break;
                        case REPLY: l.onReplyReceived((ReplyBody) arg); break;
                        case SENT: l.onSentSuccessful(body); break;
                        default: l.onSentFailed((Exception) arg, body); break;
                    }
                }
            }
        });
    }
}
