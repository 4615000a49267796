/*
 * Handles a Request and reports its outcome through a CompletedCallback.
 */
package app.callback;

import request.Request;

public interface ConnectHandler {
    void handle(Request request, CompletedCallback callback) throws Exception;

}
