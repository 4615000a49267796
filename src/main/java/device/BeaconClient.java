package device;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One HTTP GET of a beacon configuration URL with the given user agent. After request() the
 * response code, body and any exception can be read; the code is -1 when no response came.
 */
public class BeaconClient {
    private static final int MAX_REDIRECTS = 3;
    private static final int TIMEOUT_MS = 10000;

    private final String userAgent;
    private String urlString;
    private String responseString;
    private int responseCode = -1;
    private Exception exception;

    public BeaconClient(String urlString, String userAgent) {
        this.urlString = urlString;
        this.userAgent = userAgent;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseString() {
        return responseString;
    }

    public Exception getException() {
        return exception;
    }

    /** Fetches the URL, following up to three redirects; the body is kept for a 200 answer. */
    public void request() {
        responseString = null;
        responseCode = -1;
        exception = null;
        HttpURLConnection connection = null;
        try {
            for (int redirects = 0; ; redirects++) {
                connection = (HttpURLConnection) new URL(urlString).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setInstanceFollowRedirects(false);
                connection.addRequestProperty("User-Agent", userAgent);
                responseCode = connection.getResponseCode();
                if ((responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                        || responseCode == HttpURLConnection.HTTP_SEE_OTHER) && redirects < MAX_REDIRECTS) {
                    String location = connection.getHeaderField("Location");
                    connection.disconnect();
                    if (location == null) {
                        break;
                    }
                    urlString = new URL(new URL(urlString), location).toString();
                    continue;
                }
                break;
            }
            if (responseCode == HttpURLConnection.HTTP_OK) {
                StringBuilder body = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        body.append(line);
                    }
                }
                responseString = body.toString();
            }
        } catch (IOException | RuntimeException e) {
            exception = e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
