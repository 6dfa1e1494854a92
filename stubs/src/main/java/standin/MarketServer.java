// Stand-in for the market data server (IEX Cloud batch endpoint): answers quotes and splits from a JSON file.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves /stable/stock/market/batch?symbols=A,B&types=quote|splits|quote,splits&token=T on
 * loopback. The data file maps each symbol to {"quote": {...}, "splits": [{"exDate", "ratio"}]}
 * and is read again on every request, so a test or a person may edit it while the server runs.
 */
public final class MarketServer {

    private final File data;
    private final HttpServer server;

    public MarketServer(File data, int port) throws IOException {
        this.data = data;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/stable/stock/market/batch", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String token = query.get("token");

        // Any non-empty token is accepted here; the real service also rejects tokens it does not
        // know.
        if (token == null || token.isEmpty()) {
            send(exchange, 403, "Forbidden");
            return;
        }

        JsonObject market;

        try (Reader reader = Files.newBufferedReader(data.toPath(), StandardCharsets.UTF_8)) {
            market = new JsonParser().parse(reader).getAsJsonObject();
        }

        String[] types = query.getOrDefault("types", "quote").split(",");
        JsonObject answer = new JsonObject();

        for (String symbol : query.getOrDefault("symbols", "").split(",")) {
            symbol = symbol.trim().toUpperCase();
            JsonElement known = market.get(symbol);

            // Unknown symbols are left out of the answer.
            if (symbol.isEmpty() || known == null || !known.isJsonObject())
                continue;

            JsonObject entry = new JsonObject();

            for (String type : types) {
                JsonElement part = known.getAsJsonObject().get(type);

                if (type.equals("splits") && part == null)
                    part = new com.google.gson.JsonArray();

                if (part != null)
                    entry.add(type, part);
            }

            answer.add(symbol, entry);
        }

        send(exchange, 200, answer.toString());
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();

        if (rawQuery == null)
            return query;

        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');

            if (equals > 0)
                query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }

        return query;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);

        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
