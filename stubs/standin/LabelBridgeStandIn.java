package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the VELMERIA Label bridge (a server on the shop's network): an HTTP server on
 * 127.0.0.1 that answers each POST from what it received, with 200 and a JSON body holding the
 * request's target, method, body, Authorization and Idempotency-Key; 401 and a JSON error when no
 * Bearer token came, 400 and a JSON error when the body is not a JSON object. start() also points
 * the JVM's proxy at it (http and https, no host excepted), so a request to the bridge's private
 * address comes here, as an absolute request target, and nothing leaves this machine.
 */
public final class LabelBridgeStandIn implements AutoCloseable {
    private final HttpServer server;

    private LabelBridgeStandIn(HttpServer server) {
        this.server = server;
    }

    public static LabelBridgeStandIn start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", LabelBridgeStandIn::answer);
        server.start();
        String port = String.valueOf(server.getAddress().getPort());
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", port);
        }
        System.setProperty("http.nonProxyHosts", "");
        return new LabelBridgeStandIn(server);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String received = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        JSONObject body = new JSONObject();
        int status;
        try {
            if (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() == 7) {
                status = 401;
                body.put("error", "unauthorized");
            } else if (!received.trim().startsWith("{")) {
                status = 400;
                body.put("error", "body is not a JSON object");
            } else {
                status = 200;
                body.put("target", exchange.getRequestURI().toString())
                        .put("method", exchange.getRequestMethod())
                        .put("body", received)
                        .put("authorization", authorization)
                        .put("idempotencyKey", exchange.getRequestHeaders().getFirst("Idempotency-Key"));
            }
        } catch (JSONException error) {
            throw new IOException(error);
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
