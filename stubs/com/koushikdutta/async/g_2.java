// Stand-in for the obfuscated AndroidAsync type "g" (the HTTP server response handed to
// SetupCallback): A() = end(), which finishes the response.
package com.koushikdutta.async;

public interface g_2 {
    /** end: finishes the response, sending whatever has been written so far. */
    void A();
}
