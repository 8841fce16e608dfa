package basic.guru.forms;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * An HTTP server on 127.0.0.1 for the tests: it answers each request with reply (and setCookie,
 * when set), and keeps the method, body and Cookie header of the last request.
 */
public class LocalServer implements AutoCloseable {
    private final HttpServer server;
    public volatile String reply = "";
    public volatile String setCookie;
    public volatile String method, body, cookie;

    public LocalServer() throws IOException {
        // Port 0 lets the system pick a free port; url() reads the one it got.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            // The fields are volatile because the handler runs on the server's thread while the
            // test reads them.
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            cookie = exchange.getRequestHeaders().getFirst("Cookie");
            if (setCookie != null)
                exchange.getResponseHeaders().add("Set-Cookie", setCookie);
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            // An empty reply gives length 0, which HttpServer sends as a chunked body that is
            // still empty.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        // The context "/" answers every path, so /forms is only part of the address.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/forms";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
