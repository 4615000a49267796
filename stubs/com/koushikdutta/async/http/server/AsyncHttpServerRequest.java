// Stand-in for AndroidAsync's com.koushikdutta.async.http.server.AsyncHttpServerRequest (the
// library is served only as an AAR that the build does not put on its class path): the HTTP server
// request handed to SetupCallback. The callers call none of its members, so only the type stands
// here.
package com.koushikdutta.async.http.server;

public interface AsyncHttpServerRequest {
}
