/*
 * Completion callback that is also handed a connected AsyncSocket.
 */
package app.callback;

import com.koushikdutta.async.AsyncSocket;

public interface SocketCallback extends CompletedCallback {
    void onConnectedSocket(AsyncSocket socket);

}
