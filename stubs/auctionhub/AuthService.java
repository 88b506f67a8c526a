// Stand-in for the auction hub's auth service: registers installations, issues challenges and verifies
// HMAC-signed balances, keeping its state in memory. Start: AuthService [PORT] [MIN_BALANCE].
package auctionhub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class AuthService {
    private final Map<String, String> secrets = new ConcurrentHashMap<>();
    private final Map<String, String> nonces = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final BigDecimal minBalance;
    public final HttpServer server;

    private record Reply(int status, JsonObject body) {
    }

    private interface Route {
        Reply answer(JsonObject request, String host) throws Exception;
    }

    public AuthService(int port, long minBalance) throws IOException {
        this.minBalance = BigDecimal.valueOf(minBalance);
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        route("/api/mod/install/register", this::register);
        route("/api/mod/challenge", this::challenge);
        route("/api/mod/verify-balance", this::verify);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        long minBalance = args.length > 1 ? Long.parseLong(args[1]) : 1000;
        new AuthService(port, minBalance);
        System.out.println("[auth] http://localhost:" + port + ", minimum balance " + minBalance);
    }

    private void route(String path, Route route) {
        server.createContext(path, exchange -> {
            Reply reply;
            try {
                JsonObject request = JsonParser.parseReader(
                        new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
                reply = route.answer(request, exchange.getRequestHeaders().getFirst("Host"));
            } catch (Exception malformed) {
                reply = error(400, "bad request: " + malformed);
            }
            respond(exchange, reply);
        });
    }

    private static void respond(HttpExchange exchange, Reply reply) throws IOException {
        byte[] body = reply.body().toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.status(), body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Reply register(JsonObject request, String host) {
        String id = field(request, "installationId");
        String secret = field(request, "installationSecret");
        if (id == null || secret == null) {
            return error(400, "installationId and installationSecret are required");
        }
        String known = secrets.putIfAbsent(id, secret);
        if (known != null && !known.equals(secret)) {
            return error(409, "installation registered with another secret");
        }
        return new Reply(200, new JsonObject());
    }

    private Reply challenge(JsonObject request, String host) {
        String id = field(request, "installationId");
        if (id == null || !secrets.containsKey(id)) {
            return error(401, "unknown installation");
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String nonce = HexFormat.of().formatHex(bytes);
        nonces.put(id, nonce);
        JsonObject body = new JsonObject();
        body.addProperty("nonce", nonce);
        return new Reply(200, body);
    }

    private Reply verify(JsonObject request, String host) throws Exception {
        String id = field(request, "installationId");
        String secret = id == null ? null : secrets.get(id);
        if (secret == null) {
            return error(401, "unknown installation");
        }
        String nonce = field(request, "nonce");
        // An issued nonce is used once.
        if (nonce == null || !nonces.remove(id, nonce)) {
            return error(401, "nonce not issued or already used");
        }
        BigDecimal balance = request.get("balance").getAsBigDecimal();
        String signed = String.join("|",
                id.trim(),
                field(request, "uuid").trim(),
                field(request, "name").trim().toLowerCase(Locale.ROOT),
                balance.stripTrailingZeros().toPlainString(),
                field(request, "serverHost").trim().toLowerCase(Locale.ROOT).replaceAll("\\.$", ""),
                field(request, "sessionId"),
                field(request, "timestamp"),
                nonce.trim());
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        if (!HexFormat.of().formatHex(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8))).equals(field(request, "signature"))) {
            return error(401, "bad signature");
        }

        JsonObject body = new JsonObject();
        if (balance.compareTo(minBalance) < 0) {
            body.addProperty("eligible", false);
            body.addProperty("minBalance", minBalance);
        } else {
            body.addProperty("eligible", true);
            body.addProperty("launchUrl", "http://" + host + "/auction?session=" + field(request, "sessionId"));
        }
        return new Reply(200, body);
    }

    private static String field(JsonObject request, String name) {
        return request.has(name) && !request.get(name).isJsonNull() ? request.get(name).getAsString() : null;
    }

    private static Reply error(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        return new Reply(status, body);
    }
}
