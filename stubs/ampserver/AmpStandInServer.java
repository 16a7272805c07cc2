// A stand-in for the AMP server (sign-in, licence, reviews, terms), not that service: a small HTTP
// server on 127.0.0.1 that refuses every request with 401 and {"Success":false,"Message":"..."}.
// Start it with: java stubs/ampserver/AmpStandInServer.java [port]   (default 8089)
package ampserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class AmpStandInServer {
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath().replace("\"", "");
            byte[] body = ("{\"Success\":false,\"Message\":\"The stand-in AMP server refuses " + path + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(401, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port);
        System.out.println("AMP stand-in listening on http://127.0.0.1:" + port);
    }
}
