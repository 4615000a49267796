// Stand-in for the obfuscated AndroidAsync type "e" (com.koushikdutta.async.AsyncSocket): the
// connected socket handed to ConnectedCallback and SocketCallback. The callers call none of its
// members, so only the type stands here.
package com.koushikdutta.async;

public interface e_2 {
}
