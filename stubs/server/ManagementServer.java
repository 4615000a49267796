/*
 * Stand-in for the management server (not the real server): an HTTP server on loopback, built on
 * okhttp3's MockWebServer, that answers the agent's REST endpoints from the data given to it and
 * records every request the agent sends.
 */
package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okio.Buffer;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

public class ManagementServer {

    /** One request the agent sent: method, path and body. */
    public static class Received {
        public final String method;
        public final String path;
        public final String body;

        Received(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (body.isEmpty() ? "" : " " + body);
        }
    }

    private final MockWebServer server = new MockWebServer();
    private final Map<String, String> answers = new LinkedHashMap<>();
    private final Map<String, Integer> codes = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final List<Received> received = new ArrayList<>();
    private int seen;
    private volatile boolean down;

    public ManagementServer() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (down) { // a connection kept open from before
                    return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
                }
                synchronized (ManagementServer.this) {
                    received.add(new Received(request.getMethod(), path, request.getBody().readUtf8()));
                    String pathOnly = path.contains("?") ? path.substring(0, path.indexOf('?')) : path;
                    String key = request.getMethod() + " " + pathOnly;
                    if (!answers.containsKey(key)) {
                        key = answers.containsKey(pathOnly) ? pathOnly : wildcard(request.getMethod(), pathOnly);
                    }
                    if (files.containsKey(pathOnly)) {
                        return new MockResponse().setBody(new Buffer().write(files.get(pathOnly)));
                    }
                    String body = answers.get(key);
                    if (body == null) {
                        return new MockResponse().setResponseCode(404);
                    }
                    return new MockResponse().setResponseCode(codes.getOrDefault(key, 200))
                            .setHeader("Content-Type", "application/json").setBody(body);
                }
            }

            @Override
            public MockResponse peek() {
                return down ? new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) : super.peek();
            }
        });
    }

    /** The answer key whose "*" segments (one each) match the path's, with or without the method. */
    private String wildcard(String method, String path) {
        for (String key : answers.keySet()) {
            String keyPath = key.startsWith("/") ? key : key.substring(key.indexOf(' ') + 1);
            if ((key.startsWith("/") || key.startsWith(method + " "))
                    && path.matches(keyPath.replace("*", "[^/]+"))) {
                return key;
            }
        }
        return path;
    }

    /** While down, every connection is dropped unanswered (the agent sees a network error), and nothing is recorded. */
    public ManagementServer down(boolean down) {
        this.down = down;
        return this;
    }

    /** Answers requests to {@code path} ("/api/x" or "POST /api/x"; a "*" segment matches any) with {@code json}. */
    public synchronized ManagementServer answer(String path, String json) {
        answers.put(path, json);
        codes.remove(path);
        return this;
    }

    /** Answers requests to {@code path} with the HTTP status {@code code} and {@code json}. */
    public synchronized ManagementServer answer(String path, int code, String json) {
        answer(path, json);
        codes.put(path, code);
        return this;
    }

    /** Serves {@code bytes} (a file such as an image) at {@code path}. */
    public synchronized ManagementServer file(String path, byte[] bytes) {
        files.put(path, bytes);
        return this;
    }

    public String start() throws IOException {
        server.start(0);
        String url = server.url("/").toString();
        return url.substring(0, url.length() - 1);
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    public synchronized List<Received> received() {
        return new ArrayList<>(received);
    }

    /** The requests received since the last call. */
    public synchronized List<Received> takeNew() {
        List<Received> result = new ArrayList<>(received.subList(seen, received.size()));
        seen = received.size();
        return result;
    }
}
