/*
 * Callbacks for the push link: its connect, fail and close events, errors, each incoming Message
 * or ReplyBody, the outcome of a sent SentBody (onSentFailed pairs it with its exception), and
 * network changes.
 */
package com.obdario.msg.client.android;

import android.net.NetworkInfo;

import com.obdario.msg.nio.mutual.Message;
import com.obdario.msg.nio.mutual.ReplyBody;
import com.obdario.msg.nio.mutual.SentBody;

/**
 * Events of the push link. {@link CIMConnectorManager} calls every method on the main thread.
 */
public interface OnCIMMessageListener {

    void onConnectionSuccessful();

    void onConnectionFailed(Exception e);

    void onConnectionClosed();

    void onExceptionCaught(Throwable t);

    void onMessageReceived(Message message);

    void onReplyReceived(ReplyBody reply);

    void onSentSuccessful(SentBody body);

    void onSentFailed(Exception e, SentBody body);

    void onNetworkChanged(NetworkInfo info);
}
