/*
 * Detects when the player asks for their balance, then reads incoming game messages for a short
 * time to extract a balance and hand it to BalanceHttpUploader. The shared deadline
 * expectingUntilMs links the steps: the chat and command send hooks arm it, the optional tick
 * poller arms it and sends the command itself, and handleIncoming closes it by setting it to 0
 * after the first parsed balance. The class also registers the lnopenauction client command, which
 * the uploader's clickable chat line runs to open a returned http or https URL.
 */
package com.jalvaro.balanceuploader;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.jalvaro.balanceuploader.config.ModConfig;
import com.jalvaro.balanceuploader.config.ModConfigManager;
import com.jalvaro.balanceuploader.net.BalanceHttpUploader;
import com.jalvaro.balanceuploader.util.BalanceParser;

import java.net.URI;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;

public class BalanceUploaderClient implements ClientModInitializer {

    /**
     * Epoch-millisecond deadline for parsing incoming messages, with 0 meaning closed.
     * armCaptureWindow writes it, and handleIncoming resets it to 0 once a balance parses. Any
     * time past it makes handleIncoming ignore messages.
     */
    private static final AtomicLong expectingUntilMs = new AtomicLong(0L);
    /**
     * Next time tickPoll may send the command. It is read and written only inside tickPoll.
     */
    private static long nextPollMs = 0L;
    /**
     * Fallback window used when there is no config or its captureWindowMs is not positive.
     * armCaptureWindow still raises anything under 1000 ms to 1000.
     */
    private static final long DEFAULT_ARM_WINDOW_MS = 5000L;

    private static final String OPEN_AUCTION_COMMAND = "lnopenauction";

    @Override
    public void onInitializeClient() {
        ModConfigManager.init();
        BalanceHttpUploader.init();

        registerClientCommands();

        ModConfig cfg = ModConfigManager.get();
        if (cfg.debug) System.out.println("[BalanceUploader] ¡Cargado! Flujo nuevo: register -> challenge -> verify-balance -> launchUrl");

        // Returning true lets the message through unchanged, because the hook only observes it to
        // arm the window.
        ClientSendMessageEvents.ALLOW_CHAT.register(message -> {
            maybeArmForBalance(message, ModConfigManager.get());
            return true;
        });

        // The command text is prefixed with '/' so it matches the slash forms that
        // maybeArmForBalance compares against.
        ClientSendMessageEvents.ALLOW_COMMAND.register(command -> {
            maybeArmForBalance("/" + command, ModConfigManager.get());
            return true;
        });

        ClientReceiveMessageEvents.GAME.register((class_2561 message, boolean overlay) -> handleIncoming(message, ModConfigManager.get()));

        ClientTickEvents.END_CLIENT_TICK.register(client -> tickPoll(client, ModConfigManager.get()));
    }

    /**
     * Registers lnopenauction with one greedy string argument, so the rest of the line, spaces
     * included, becomes the URL passed to openAuctionUrl.
     */
    private static void registerClientCommands() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(
                ClientCommandManager.literal(OPEN_AUCTION_COMMAND)
                        .then(ClientCommandManager.argument("target", StringArgumentType.greedyString())
                                .executes(context -> {
                                    String target = StringArgumentType.getString(context, "target").trim();
                                    openAuctionUrl(target);
                                    return 1;
                                }))
        ));
    }

    /**
     * Builds the exact text that the uploader attaches to its clickable message. Running it comes
     * back through the command registered above.
     */
    public static String buildOpenAuctionCommand(String targetUrl) {
        return "/" + OPEN_AUCTION_COMMAND + " " + targetUrl;
    }

    public static void openAuctionUrl(String targetUrl) {
        if (targetUrl == null || targetUrl.isBlank()) return;

        class_310 mc = class_310.method_1551();
        mc.execute(() -> {
            try {
                URI uri = URI.create(targetUrl);
                String scheme = uri.getScheme();
                if (scheme == null || !(scheme.equalsIgnoreCase("https") || scheme.equalsIgnoreCase("http"))) {
                    throw new IllegalArgumentException("Unsupported URL scheme: " + scheme);
                }
                class_156.method_668().method_673(uri);
            } catch (Throwable t) {
                if (mc.field_1724 != null) {
                    mc.field_1724.method_7353(class_2561.method_43470("§cNo se pudo abrir la subasta automáticamente."), false);
                }
                t.printStackTrace();
            }
        });
    }

    /**
     * Case-insensitive match against the built-in names and cfg.command. A match must be exact or
     * followed by a space, so '/balance top' arms the window but '/balancetop' does not. For
     * example, cfg.command 'Saldo' becomes '/saldo' and matches both '/saldo' and '/saldo me'.
     */
    private static void maybeArmForBalance(String outgoing, ModConfig cfg) {
        if (outgoing == null) return;
        String m = outgoing.trim().toLowerCase();

        boolean isBalanceCmd =
                m.equals("/balance") || m.startsWith("/balance ") ||
                        m.equals("/bal") || m.startsWith("/bal ") ||
                        m.equals("/money") || m.startsWith("/money ") ||
                        m.equals("/coins") || m.startsWith("/coins ");

        if (!isBalanceCmd && cfg != null && cfg.command != null && !cfg.command.isBlank()) {
            String c = cfg.command.trim().toLowerCase();
            if (!c.startsWith("/")) c = "/" + c;
            isBalanceCmd = m.equals(c) || m.startsWith(c + " ");
        }

        if (isBalanceCmd) {
            // The default config gives 7000 ms. A config value of 0 or below falls back to 5000.
            long window = (cfg != null && cfg.captureWindowMs > 0) ? cfg.captureWindowMs : DEFAULT_ARM_WINDOW_MS;
            armCaptureWindow(window);
            if (cfg != null && cfg.debug) {
                System.out.println("[BalanceUploader] Ventana de captura activada (" + window + "ms) for: " + outgoing);
            }
        }
    }

    /**
     * Runs every tick but returns early unless pollIntervalMs is above 0 and both field_1724 and
     * method_1562() are set. With pollIntervalMs 60000 it sends at most once a minute, arming the
     * capture window before sending so the reply is caught.
     */
    private static void tickPoll(class_310 client, ModConfig cfg) {
        if (cfg == null || cfg.pollIntervalMs <= 0) return;
        if (client.field_1724 == null || client.method_1562() == null) return;

        long now = System.currentTimeMillis();
        if (now < nextPollMs) return;
        // The next poll is scheduled from now rather than from the previous deadline, so a late
        // tick does not cause catch-up sends.
        nextPollMs = now + cfg.pollIntervalMs;

        // Passes captureWindowMs directly, without the 5000 ms fallback used in
        // maybeArmForBalance. The 1000 ms floor in armCaptureWindow still applies.
        armCaptureWindow(cfg.captureWindowMs);

        // A null command falls back to 'balance'. The leading slash is stripped for method_45730,
        // and the fallback below puts it back for the chat path.
        String cmd = (cfg.command == null) ? "balance" : cfg.command.trim();
        if (cmd.startsWith("/")) cmd = cmd.substring(1);

        if (cfg.debug) System.out.println("[BalanceUploader] Consultando: /" + cmd);

        try {
            client.method_1562().method_45730(cmd);
        } catch (Throwable t) {
            // Fall back to sending the command as a chat message
            client.field_1724.field_3944.method_45729("/" + cmd);
        }
    }

    /**
     * Ignores all messages once the deadline passes. A message that does not parse leaves the
     * window open, so the first message that parses wins. Resetting the deadline to 0 before
     * uploading means one balance per arming.
     */
    private static void handleIncoming(class_2561 message, ModConfig cfg) {
        if (System.currentTimeMillis() > expectingUntilMs.get()) return;

        String plain = message.getString();
        if (cfg != null && cfg.debug) System.out.println("[BalanceUploader] MENSAJE: " + plain);

        Double bal = BalanceParser.tryParseBalance(plain, cfg);
        if (bal == null) return;

        expectingUntilMs.set(0);

        if (cfg != null && cfg.debug) System.out.println("[BalanceUploader] SALDO: " + bal);

        BalanceHttpUploader.upload(bal, plain, cfg);
    }

    /**
     * Enforces at least 1000 ms, so armCaptureWindow(200) opens a one-second window. Re-arming
     * replaces the previous deadline rather than extending it.
     */
    private static void armCaptureWindow(long ms) {
        expectingUntilMs.set(System.currentTimeMillis() + Math.max(1000L, ms));
    }
}
