/*
 * A callback that receives one stored message together with a message type string.
 */
package com.ixbetra.du.message;

import com.ixbetra.du.db.DuMessage;

public interface MessageListener {

    void onMessage(DuMessage message, String messageType);

}
