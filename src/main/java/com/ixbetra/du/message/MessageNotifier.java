/*
 * Holds two listener lists, one for incoming messages and one for refresh completion, and calls
 * every registered listener in registration order when notified. It is a process-wide instance
 * that exists only between init and release; getInstance returns null outside that window.
 * Registration ignores duplicates by equals, so a listener added twice is called once. The enabled
 * flag is only stored and returned here; neither notify method checks it.
 */
package com.ixbetra.du.message;

import com.ixbetra.du.db.DuMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息监听
 */
public class MessageNotifier {
    private static MessageNotifier instance;

    private List<MessageListener> messageListeners = new ArrayList<MessageListener>();
    private List<CompletionListener> refreshListeners = new ArrayList<CompletionListener>();

    private boolean enabled = true;

    public static void init() {
        // Each call replaces the instance, and listeners registered on the previous one are lost.
        instance = new MessageNotifier();
    }

    public static void release() {
        instance = null;
    }

    public static MessageNotifier getInstance() {
        return instance;
    }

    public void addRefreshListener(CompletionListener listener) {
        if (!refreshListeners.contains(listener)) {
            refreshListeners.add(listener);
        }
    }

    public void removeRefreshListener(CompletionListener listener) {
        if (refreshListeners.contains(listener)) {
            refreshListeners.remove(listener);
        }
    }

    public void notifyRefresh() {
        if (refreshListeners.size() == 0) return;

        // Listeners must not add or remove themselves during this loop, because changing an
        // ArrayList during a for-each throws ConcurrentModificationException.
        for (CompletionListener l : refreshListeners) {
            l.onComplete();
        }
    }

    public void addMessageListener(MessageListener listener) {
        if (!messageListeners.contains(listener)) {
            messageListeners.add(listener);
        }
    }

    public void removeMessageListener(MessageListener listener) {
        if (messageListeners.contains(listener)) {
            messageListeners.remove(listener);
        }
    }

    public void notifyMessage(DuMessage message, String from) {
        if (messageListeners.size() == 0) return;

        // The same list-modification rule holds for message listeners during this loop.
        for (MessageListener l : messageListeners) {
            l.onMessage(message, from);
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
