package app.callback;

import com.koushikdutta.async.e_2;

/**
 * Completion callback that also receives the socket once it is connected.
 */
public interface SocketCallback extends CompletedCallback {
    void onConnectedSocket(e_2 socket);

}
