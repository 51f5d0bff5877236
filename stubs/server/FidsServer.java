// Stand-in for the airport's server, JDK only. GET /api/get_arrivals, /api/get_departures and
// /api/ads answer {"msg": [...]} with the array read at that request from arrivals.json,
// departures.json or ads.json in the data dir ({"msg": "<text>"} when it is empty), and 401 unless
// the Basic credentials are the given ones (the app's by default). Any other path serves that file under the data
// dir ("/" serves index.html), 404 when it is missing.
// Usage: java stubs/server/FidsServer.java PORT DATA_DIR [USER:PASSWORD]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

public class FidsServer {
    /** The credentials that FlightDetails.getHeader sends. */
    public static final String APP_CREDENTIALS = "YOUR_USERNAME:YOUR_PASSWORD";
    private static final Map<String, String> API = Map.of(
            "/api/get_arrivals", "arrivals.json",
            "/api/get_departures", "departures.json",
            "/api/ads", "ads.json");

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of(args[1]), args.length > 2 ? args[2] : APP_CREDENTIALS);
        System.out.println("Serving " + args[1] + " on port " + args[0]);
    }

    public static HttpServer start(int port, Path dataDir, String credentials) throws IOException {
        String authorization = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange, dataDir, authorization);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Path dataDir, String authorization) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String file = API.get(path);
        if (file != null) {
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, "text/plain", "Unauthorized access".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String array = Files.readString(dataDir.resolve(file)).trim();
            String msg = array.replaceAll("\\s", "").equals("[]") ? "\"No records found\"" : array;
            send(exchange, 200, "application/json", ("{\"msg\": " + msg + "}").getBytes(StandardCharsets.UTF_8));
            return;
        }
        Path target = dataDir.resolve(path.equals("/") ? "index.html" : path.substring(1));
        if (!Files.isRegularFile(target)) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, path.equals("/") || path.endsWith(".html") ? "text/html" : "application/octet-stream",
                Files.readAllBytes(target));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
