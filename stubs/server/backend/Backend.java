/*
 * Stand-in for the web app's backend (/api), which can't be had here: serves the calls the app
 * makes on a loopback port. It holds the calls given at its start (id=status) and the push tokens
 * registered under each Bearer session.
 *
 *   java stubs/server/backend/Backend.java [port] [id=status ...]
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {
    private static final Pattern CALL = Pattern.compile("/api/calls/(\\d+)(/end)?");
    private static final Pattern TOKEN = Pattern.compile("\"token\"\\s*:\\s*\"([^\"]*)\"");

    /** Call id to status. */
    public final Map<Integer, String> calls = new ConcurrentHashMap<>();
    /** Session to the push token registered under it. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final HttpServer server;

    public Backend(int port, String... calls) throws IOException {
        for (String c : calls) {
            String[] kv = c.split("=", 2);
            this.calls.put(Integer.parseInt(kv[0]), kv[1]);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    /** The API base that the app's connexta.api setting takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher call = CALL.matcher(path);
        if ("POST".equals(method) && "/api/push/register".equals(path)) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            Matcher token = TOKEN.matcher(body);
            if (auth == null || !auth.startsWith("Bearer ")) reply(ex, 401, "{\"error\":\"no session\"}");
            else if (!token.find()) reply(ex, 400, "{\"error\":\"no token\"}");
            else {
                tokens.put(auth.substring(7), token.group(1));
                reply(ex, 200, "{\"ok\":true}");
            }
        } else if (call.matches() && calls.containsKey(Integer.parseInt(call.group(1)))) {
            int id = Integer.parseInt(call.group(1));
            if (call.group(2) == null && "GET".equals(method)) {
                reply(ex, 200, "{\"call\":{\"id\":" + id + ",\"status\":\"" + calls.get(id) + "\"}}");
            } else if (call.group(2) != null && "POST".equals(method)) {
                calls.put(id, "ended");
                reply(ex, 200, "{\"ok\":true}");
            } else reply(ex, 405, "{\"error\":\"method\"}");
        } else reply(ex, 404, "{\"error\":\"not found\"}");
    }

    private static void reply(HttpExchange ex, int code, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = 8787, first = 0;
        if (args.length > 0 && args[0].matches("\\d+")) { port = Integer.parseInt(args[0]); first = 1; }
        String[] calls = java.util.Arrays.copyOfRange(args, first, args.length);
        Backend b = new Backend(port, calls);
        System.out.println("backend on " + b.url() + " with calls " + b.calls);
    }
}
