// Stand-in for the app's backend: the hand-over from the HTTP API to the IM (push) server.
// message_send calls push(receiver's user id, message) once the message is stored.
package backend;

import com.obdario.msg.nio.mutual.Message;

public interface Pusher {

    /** Delivers the message to the account's live IM session; false when it is not online. */
    boolean push(String account, Message message);
}
