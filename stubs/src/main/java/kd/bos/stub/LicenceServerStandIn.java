// Stand-in for the product cloud and management centre licence servers, which always refuse.
package kd.bos.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * One HTTP server on 127.0.0.1 (free port) that answers every request with HTTP 200 and a
 * refusal body, and points mc.server.url and cloud.server.url at itself.
 */
public final class LicenceServerStandIn {

    private static final String REFUSAL = "{\"errcode\":403,\"errorcode\":403,\"description\":\"refused\"}";

    private static HttpServer server;
    private static String baseUrl;

    private LicenceServerStandIn() {
    }

    public static synchronized String start() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException("licence server stand-in cannot start", e);
            }
            server.createContext("/", exchange -> {
                try (InputStream in = exchange.getRequestBody()) {
                    in.readAllBytes();
                }
                byte[] body = REFUSAL.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            // The dispatcher thread takes the daemon flag of the thread that starts it.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        System.setProperty("mc.server.url", baseUrl);
        System.setProperty("cloud.server.url", baseUrl + "/");
        System.setProperty("cloud.client.id", "stand-in-client");
        System.setProperty("cloud.client.secret", "stand-in-secret");
        return baseUrl;
    }
}
