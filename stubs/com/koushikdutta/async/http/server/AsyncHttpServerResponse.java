// Stand-in for AndroidAsync's com.koushikdutta.async.http.server.AsyncHttpServerResponse (the
// library is served only as an AAR that the build does not put on its class path): the HTTP server
// response handed to SetupCallback.
package com.koushikdutta.async.http.server;

public interface AsyncHttpServerResponse {
    /** Finishes the response, sending whatever has been written so far. */
    void end();
}
