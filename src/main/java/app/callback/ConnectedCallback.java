package app.callback;

import com.koushikdutta.async.AsyncSocket;

/**
 * Receives the outcome of a socket connect attempt, either an exception or a socket.
 */
public interface ConnectedCallback {
    /**
     * Socket connect result event.
     */
    void onConnected(Exception e, AsyncSocket socket);

}
