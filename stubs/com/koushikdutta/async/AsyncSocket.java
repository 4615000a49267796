// Stand-in for AndroidAsync's com.koushikdutta.async.AsyncSocket (the library is served only as an
// AAR that the build does not put on its class path): the connected socket handed to
// ConnectedCallback and SocketCallback. The callers call none of its members, so only the type
// stands here.
package com.koushikdutta.async;

public interface AsyncSocket {
}
