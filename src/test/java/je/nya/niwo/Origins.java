package je.nya.niwo;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the origins' web server in tests: answers each "host/path" as set, 404 otherwise,
 * and counts the requests. The test JVM's hosts file maps the origin names to 127.0.0.1, and a URL
 * handler sends https URLs of those hosts to this server as plain http.
 */
final class Origins {
    private static final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    private static final Map<String, Integer> hits = new ConcurrentHashMap<>();
    static final Map<String, Headers> seen = new ConcurrentHashMap<>();

    static {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String key = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "") + exchange.getRequestURI().getPath();
                hits.merge(key, 1, Integer::sum); seen.put(key, exchange.getRequestHeaders());
                Object[] answer = answers.getOrDefault(key, new Object[]{404, "text/plain", new byte[0]});
                for (int i = 3; i < answer.length; i += 2) exchange.getResponseHeaders().add((String) answer[i], (String) answer[i + 1]);
                exchange.getResponseHeaders().set("Content-Type", (String) answer[1]);
                byte[] body = (byte[]) answer[2];
                exchange.sendResponseHeaders((int) answer[0], body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            });
            server.start();
            // Each Robolectric sandbox has its own statics, but the JVM takes one handler factory.
            System.setProperty("niwo.origins.port", String.valueOf(server.getAddress().getPort()));
            if (System.getProperty("niwo.origins.handler") == null) {
                System.setProperty("niwo.origins.handler", "set");
                URL plainHttps = new URL("https://localhost/");
                URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                    @Override protected URLConnection openConnection(URL u) throws IOException {
                        if (!MainActivity.allowedHost(u.getHost())) return new URL(plainHttps, u.toExternalForm()).openConnection();
                        return new URL("http", u.getHost(), Integer.getInteger("niwo.origins.port"), u.getFile()).openConnection();
                    }
                });
            }
        } catch (IOException e) { throw new IllegalStateException(e); }
    }

    /**
     * Answers GETs of host + path with the status, type and body, and any header name/value pairs.
     */
    static void serve(String hostPath, int status, String type, byte[] body, String... headers) {
        Object[] answer = new Object[3 + headers.length];
        answer[0] = status; answer[1] = type; answer[2] = body;
        System.arraycopy(headers, 0, answer, 3, headers.length);
        answers.put(hostPath, answer);
    }

    static void serve(String hostPath, String type, String body) { serve(hostPath, 200, type, body.getBytes()); }

    static int hits(String hostPath) { return hits.getOrDefault(hostPath, 0); }

    static void reset() { answers.clear(); hits.clear(); seen.clear(); }
}
