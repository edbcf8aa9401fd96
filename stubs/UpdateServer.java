/*
 * Stand-in for the app's update server (MainActivity's VERSION_CHECK_URL, which can't be reached
 * here). It serves, over HTTP on this machine, the version text it is given, at any path.
 *
 *   java stubs/UpdateServer.java PORT VERSION
 *
 * then point the app at it with the "update_url" setting (http://127.0.0.1:PORT/version.txt).
 */
package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class UpdateServer implements AutoCloseable {
    private final HttpServer server;

    /** Starts serving {@code version} on 127.0.0.1; port 0 takes a free one. */
    public UpdateServer(int port, String version) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] body = version.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The address the app's "update_url" setting takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/version.txt";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        UpdateServer s = new UpdateServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("Serving version " + args[1] + " at " + s.url());
    }
}
