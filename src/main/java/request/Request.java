package request;

import android.net.Uri;

/**
 * An HTTP request handed to a ConnectHandler: its method and address.
 */
public class Request {
    private final String method;
    private final Uri uri;

    public Request(String method, Uri uri) {
        this.method = method;
        this.uri = uri;
    }

    public String getMethod() {
        return method;
    }

    public Uri getUri() {
        return uri;
    }
}
