// Stand-in for the obfuscated AndroidAsync type "i" (the HTTP server request handed to
// SetupCallback). The callers call none of its members, so only the type stands here.
package com.koushikdutta.async;

public interface i_2 {
}
