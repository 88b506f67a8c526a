/*
 * Turns a captured balance into a signed verification request and reports the outcome in chat.
 * upload first checks the current server host against one allowed domain. A background task then
 * registers the installation, fetches a nonce, signs the pipe-joined fields with HMAC-SHA256 using
 * the installation secret, and posts them to the verify endpoint. handleVerifyResponse maps the
 * status code and JSON reply to chat messages, and on success shows a clickable line that runs
 * BalanceUploaderClient's open-auction command. init must run before upload because HTTP is
 * created only there, while identity is also reloaded lazily.
 */
package com.jalvaro.balanceuploader.net;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalvaro.balanceuploader.BalanceUploaderClient;
import com.jalvaro.balanceuploader.config.ModConfig;
import com.jalvaro.balanceuploader.security.InstallationIdentityStore;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_5250;

public final class BalanceHttpUploader {
    private static HttpClient HTTP;

    /**
     * The base URL can be overridden with the balanceuploader.authBase system property. All three
     * endpoints are derived from it when the class loads.
     */
    private static final String AUTH_BASE = System.getProperty("balanceuploader.authBase", "https://auth.auction-hub.example");
    private static final String INSTALL_REGISTER_ENDPOINT = AUTH_BASE + "/api/mod/install/register";
    private static final String CHALLENGE_ENDPOINT = AUTH_BASE + "/api/mod/challenge";
    private static final String VERIFY_ENDPOINT = AUTH_BASE + "/api/mod/verify-balance";

    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Installation id and secret. They are loaded in init and reloaded in upload if still null.
     */
    private static InstallationIdentityStore.Identity identity;

    private BalanceHttpUploader() {
    }

    public static void init() {
        HTTP = HttpClient.newHttpClient();
        identity = InstallationIdentityStore.loadOrCreate();
    }

    /**
     * Returns silently if field_1724 is null or the host is not allowed. Everything after that
     * runs asynchronously and reports failures as red chat messages.
     */
    public static void upload(double balance, String rawMessage, ModConfig cfg) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) {
            return;
        }

        if (identity == null) {
            identity = InstallationIdentityStore.loadOrCreate();
        }

        // Without a method_1558() entry the address is 'singleplayer', which fails the host check
        // below, so nothing is uploaded.
        String serverAddress = mc.method_1558() != null
                ? mc.method_1558().field_3761
                : "singleplayer";
        // For example, 'Play.Game-Host.example:25565' gives 'Play.Game-Host.example', which
        // normalizes to 'play.game-host.example' and passes the check.
        String serverHost = extractHost(serverAddress);
        if (!isAllowedMinecraftHost(serverHost)) {
            if (cfg != null && cfg.debug) {
                System.out.println("[BalanceUploader] Host no permitido para generar código: " + serverAddress);
            }
            return;
        }

        if (cfg != null && cfg.debug) {
            System.out.println("[BalanceUploader] Host validado: " + serverHost);
        }

        // The register and challenge calls block, so the flow runs off the client thread
        CompletableFuture.runAsync(() -> {
            try {
                // Runs on every upload before the challenge. A non-2xx reply throws into the catch
                // below and stops the flow.
                registerInstallation(cfg);

                String nonce = requestChallenge(cfg);
                if (nonce == null || nonce.isBlank()) {
                    sendGameMessage("No se pudo obtener un challenge del servidor.", class_124.field_1061);
                    return;
                }

                // A fresh 32-hex-character session id and an epoch-millisecond timestamp are made
                // per upload. Both are signed and sent.
                String sessionId = randomHex(16);
                long timestamp = System.currentTimeMillis();
                String canonicalBalance = canonicalizeBalance(balance);
                // Lower-cased with Locale.ROOT so the signed name does not vary with the system
                // locale. The JSON below carries the name as displayed.
                String normalizedName = mc.field_1724.method_5477().getString().trim().toLowerCase(Locale.ROOT);

                // HMAC is computed over the pipe-joined fields
                String payloadToSign = String.join("|",
                        identity.installationId().trim(),
                        mc.field_1724.method_5845().trim(),
                        normalizedName,
                        canonicalBalance,
                        normalizeHost(serverHost),
                        sessionId,
                        String.valueOf(timestamp),
                        nonce.trim()
                );
                // The signature covers, in this order: installation id, uuid, lower-cased name,
                // canonical balance, normalized host, session id, timestamp and trimmed nonce.
                // Changing the order or any normalization changes the digest for the same data.
                String signature = hmacSha256(identity.installationSecret(), payloadToSign);

                JsonObject payload = new JsonObject();
                payload.addProperty("installationId", identity.installationId());
                payload.addProperty("uuid", mc.field_1724.method_5845());
                payload.addProperty("name", mc.field_1724.method_5477().getString());
                payload.addProperty("username", mc.field_1724.method_5477().getString());
                // The raw double goes into the JSON, while the signature uses its canonical string
                // form.
                payload.addProperty("balance", balance);
                payload.addProperty("serverHost", serverHost);
                // An empty string is sent when the host does not resolve.
                payload.addProperty("serverResolvedIp", resolveIp(serverHost));
                payload.addProperty("sessionId", sessionId);
                payload.addProperty("timestamp", timestamp);
                payload.addProperty("nonce", nonce);
                payload.addProperty("signature", signature);

                // Optional raw chat line. It is not part of the signed text.
                if (cfg != null && cfg.includeRaw && rawMessage != null) {
                    payload.addProperty("raw", rawMessage);
                }

                if (cfg != null && cfg.debug) {
                    System.out.println("[BalanceUploader] Enviando verify a: " + VERIFY_ENDPOINT);
                    System.out.println("[BalanceUploader] Datos firmados: " + payload);
                }

                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(VERIFY_ENDPOINT))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(payload.toString()))
                        .build();

                // The response and any network error are handled in the future's callbacks, so
                // they never reach the outer catch.
                HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                        .thenAccept(resp -> handleVerifyResponse(resp, cfg))
                        .exceptionally(ex -> {
                            ex.printStackTrace();
                            sendGameMessage("Error de red al verificar el balance.", class_124.field_1061);
                            return null;
                        });
            } catch (Throwable t) {
                if (cfg != null && cfg.debug) {
                    t.printStackTrace();
                }
                sendGameMessage("No se pudo generar el acceso a subastas.", class_124.field_1061);
            }
        });
    }

    /**
     * For a non-2xx status, 401 and 403 get a rejection message and every other status gets a
     * generic one. A 2xx reply with an empty or non-object body is ignored silently. When eligible
     * is absent or false, the minimum balance is shown only if minBalance is present. launchUrl is
     * preferred over url.
     */
    private static void handleVerifyResponse(HttpResponse<String> resp, ModConfig cfg) {
        class_310 mc = class_310.method_1551();

        if (cfg != null && cfg.debug) {
            System.out.println("[BalanceUploader] Estado verify: " + resp.statusCode());
            System.out.println("[BalanceUploader] Respuesta verify: " + resp.body());
        }

        try {
            if (resp.statusCode() < 200 || resp.statusCode() >= 300) {
                if (resp.statusCode() == 401 || resp.statusCode() == 403) {
                    sendGameMessage("El servidor rechazó la verificación del mod.", class_124.field_1061);
                } else {
                    sendGameMessage("No se pudo generar el acceso a subastas.", class_124.field_1061);
                }
                return;
            }

            if (resp.body() == null || resp.body().isBlank()) {
                return;
            }

            JsonElement el = JsonParser.parseString(resp.body());
            if (!el.isJsonObject()) {
                return;
            }

            JsonObject obj = el.getAsJsonObject();
            boolean eligible = obj.has("eligible") && obj.get("eligible").getAsBoolean();
            if (!eligible) {
                if (obj.has("minBalance")) {
                    long min = obj.get("minBalance").getAsLong();
                    sendGameMessage("No elegible. Saldo mínimo: " + min, class_124.field_1061);
                }
                return;
            }

            String launchUrl = null;
            if (obj.has("launchUrl")) {
                launchUrl = obj.get("launchUrl").getAsString();
            } else if (obj.has("url")) {
                launchUrl = obj.get("url").getAsString();
            }

            if (launchUrl == null || launchUrl.isBlank()) {
                sendGameMessage("El servidor no devolvió el enlace de subastas.", class_124.field_1061);
                return;
            }

            String finalLaunchUrl = launchUrl;
            // The chat components are built and added inside mc.execute, as sendGameMessage also
            // does.
            mc.execute(() -> {
                // Clicking runs lnopenauction with the URL, and openAuctionUrl then checks its
                // scheme before opening it.
                class_5250 clickableMessage = class_2561.method_43470("Presiona aquí para abrir la subasta")
                        .method_10862(class_2583.field_24360
                                .method_10977(class_124.field_1076)
                                .method_30938(true)
                                .method_10982(true)
                                .method_10958(new class_2558.class_10609(BalanceUploaderClient.buildOpenAuctionCommand(finalLaunchUrl))));

                class_5250 helperText = class_2561.method_43470(" ").method_10852(class_2561.method_43470("(el acceso se prepara automáticamente)")
                        .method_10862(class_2583.field_24360.method_10977(class_124.field_1080)));

                if (mc.field_1724 != null) {
                    mc.field_1724.method_7353(clickableMessage.method_10852(helperText), false);
                }
            });
        } catch (Throwable t) {
            if (cfg != null && cfg.debug) {
                t.printStackTrace();
            }
            sendGameMessage("No se pudo procesar la respuesta del servidor.", class_124.field_1061);
        }
    }

    /**
     * Sends the installation id and secret. Any non-2xx status throws with the status and body in
     * the message.
     */
    private static void registerInstallation(ModConfig cfg) throws Exception {
        JsonObject payload = new JsonObject();
        payload.addProperty("installationId", identity.installationId());
        payload.addProperty("installationSecret", identity.installationSecret());

        if (cfg != null && cfg.debug) {
            System.out.println("[BalanceUploader] Registrando instalación en: " + INSTALL_REGISTER_ENDPOINT);
        }

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(INSTALL_REGISTER_ENDPOINT))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(payload.toString()))
                .build();

        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IllegalStateException("No se pudo registrar la instalación. HTTP " + response.statusCode() + " -> " + response.body());
        }
    }

    /**
     * Non-2xx throws. A body that is not a JSON object, or has no nonce, returns null. Malformed
     * JSON makes Gson throw, which upload's catch handles.
     */
    private static String requestChallenge(ModConfig cfg) throws Exception {
        JsonObject payload = new JsonObject();
        payload.addProperty("installationId", identity.installationId());

        if (cfg != null && cfg.debug) {
            System.out.println("[BalanceUploader] Solicitando challenge en: " + CHALLENGE_ENDPOINT);
        }

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(CHALLENGE_ENDPOINT))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(payload.toString()))
                .build();

        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IllegalStateException("No se pudo obtener challenge. HTTP " + response.statusCode() + " -> " + response.body());
        }

        JsonElement el = JsonParser.parseString(response.body());
        if (!el.isJsonObject()) {
            return null;
        }

        JsonObject obj = el.getAsJsonObject();
        return obj.has("nonce") ? obj.get("nonce").getAsString() : null;
    }

    /**
     * Gives a stable text form for signing: 1500.0 becomes '1500' and 12.50 becomes '12.5', with
     * no exponent notation.
     */
    private static String canonicalizeBalance(double balance) {
        return BigDecimal.valueOf(balance).stripTrailingZeros().toPlainString();
    }

    /**
     * Returns the lowercase hex of the 32-byte digest, so 64 characters. Both the key and the
     * message are encoded as UTF-8.
     */
    private static String hmacSha256(String secret, String payload) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return HexFormat.of().formatHex(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Accepts the domain itself and any subdomain. 'othergame-host.example' fails because the
     * suffix check requires the leading dot.
     */
    private static boolean isAllowedMinecraftHost(String host) {
        String h = normalizeHost(host);
        return "game-host.example".equals(h) || h.endsWith(".game-host.example");
    }

    /**
     * Trims, lower-cases and drops one trailing dot, so 'Game-Host.Example.' becomes
     * 'game-host.example'. Null becomes an empty string.
     */
    private static String normalizeHost(String host) {
        return (host == null ? "" : host).trim().toLowerCase(Locale.ROOT).replaceAll("\\.$", "");
    }

    /**
     * Strips a port. A bracketed IPv6 address such as '[::1]:25565' gives '::1', and a single
     * colon splits host from port. An address with several colons and no brackets is kept whole as
     * a bare IPv6 address.
     */
    private static String extractHost(String address) {
        if (address == null) {
            return "";
        }
        String trimmed = address.trim();
        if (trimmed.startsWith("[")) {
            int end = trimmed.indexOf(']');
            if (end > 0) {
                return trimmed.substring(1, end);
            }
        }
        int colon = trimmed.lastIndexOf(':');
        if (colon > 0 && trimmed.indexOf(':') == colon) {
            return trimmed.substring(0, colon);
        }
        return trimmed;
    }

    /**
     * Any failure, including an unknown host, yields an empty string. The lookup blocks, and it is
     * only called inside upload's async task.
     */
    private static String resolveIp(String host) {
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * 16 bytes give a 32-character lowercase hex string.
     */
    private static String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        RANDOM.nextBytes(data);
        return HexFormat.of().formatHex(data);
    }

    /**
     * Does nothing when mc or field_1724 is null. field_1724 is checked again inside execute
     * because it can change before the task runs.
     */
    private static void sendGameMessage(String message, class_124 color) {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1724 == null) {
            return;
        }

        mc.execute(() -> {
            if (mc.field_1724 != null) {
                mc.field_1724.method_7353(
                        class_2561.method_43470(message).method_27692(color),
                        false
                );
            }
        });
    }
}
