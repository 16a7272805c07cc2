// A stand-in for the AMP server (sign-in, licence, reviews, terms), not that service: a small HTTP
// server on 127.0.0.1. api/Review does the real work: it reads the JSON review, keeps it in memory
// when Rating is 1 to 5 and Title is not empty and answers 200, else 400 naming what is wrong.
// Every other request (sign-in, licence, auth types, terms) is refused with 401. Each answer is
// {"Success":...,"Message":"..."}. It needs Gson on the classpath; the README shows how to start it.
package ampserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AmpStandInServer {
    /** The reviews that api/Review took, in the order they came. */
    public static final List<JsonObject> REVIEWS = Collections.synchronizedList(new ArrayList<>());

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            if (!path.equals("/api/Review")) {
                answer(exchange, 401, "The stand-in AMP server refuses " + path);
                return;
            }
            String problem = addReview(body);
            answer(exchange, problem == null ? 200 : 400, problem == null ? "Review saved" : problem);
        });
        server.start();
        return server;
    }

    /** Keeps a valid review and returns null, or returns what is wrong with it. */
    static String addReview(String body) {
        JsonObject review;
        try {
            review = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            return "The review is not a JSON object";
        }
        JsonElement rating = review.get("Rating"), title = review.get("Title");
        if (rating == null || !rating.isJsonPrimitive() || !rating.getAsJsonPrimitive().isNumber()
                || rating.getAsDouble() % 1 != 0 || rating.getAsDouble() < 1 || rating.getAsDouble() > 5)
            return "Rating must be a whole number from 1 to 5";
        if (title == null || !title.isJsonPrimitive() || title.getAsString().isEmpty())
            return "Title must not be empty";
        REVIEWS.add(review);
        return null;
    }

    private static void answer(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("Success", status == 200);
        json.addProperty("Message", message);
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port);
        System.out.println("AMP stand-in listening on http://127.0.0.1:" + port);
    }
}
