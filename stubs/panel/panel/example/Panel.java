// Stand-in for the chat-bot panel at https://panel.example, which can't be had here: a small HTTPS
// server on 127.0.0.1:443 that the tests start. stubs/hosts points panel.example at this machine and
// the build's keystore serves its certificate. It keeps what it got for the tests to read.
package panel.example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Panel {
    /** token, device and app, by the Cookie that registered them */
    public static final Map<String, Map<String, String>> registered = new ConcurrentHashMap<>();
    /** app, device, kind, url and text of each report */
    public static final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
    /** each request's path, in order */
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    private static volatile int next;
    private static HttpsServer server;

    private Panel() {}

    /** starts the server once and forgets what it got before */
    public static synchronized void start() throws Exception {
        registered.clear();
        reports.clear();
        requests.clear();
        next = 0;
        if (server != null) return;
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", Panel::handle);
        server.start();
    }

    /** the next request gets this status and is not kept */
    public static void answerNext(int status) {
        next = status;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), cookie = ex.getRequestHeaders().getFirst("Cookie");
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        int code = 404;
        if (next != 0) {
            code = next;
            next = 0;
        } else if (!"POST".equals(ex.getRequestMethod())) {
            code = 404;
        } else if (path.equals("/user/app-push/register")) {
            code = cookie == null ? 403 : 200;
            if (cookie != null) registered.put(cookie, form);
        } else if (path.equals("/api/v1/app/push-unregister")) {
            registered.values().removeIf(f -> f.get("token").equals(form.get("token")));
            code = 200;
        } else if (path.equals("/api/v1/app/report")) {
            reports.add(form);
            code = 200;
        }
        System.out.println("panel: " + ex.getRequestMethod() + " " + path + " " + form.keySet() + " -> " + code);
        requests.add(path);
        byte[] answer = (code == 200 ? "{\"ok\":true}" : "{}").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, answer.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(answer);
        }
    }
}
