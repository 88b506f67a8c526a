/*
 * Runs the mod end to end against a live AuthService. launch copies standard output into LOG,
 * starts the service on a free local port with a minimum balance of 1000, points the mod at it
 * through a system property, clears the stored identity and starts the game joined to SERVER. Each
 * test feeds chat lines and commands through type, which queues them on the client and polls LOG
 * until an expected line appears. All tests share one running client, service and log, so each
 * reads only the output after its own offset, and most put back the setting or server they change.
 */
package com.jalvaro.balanceuploader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import auctionhub.AuthService;
import com.jalvaro.balanceuploader.config.ModConfigManager;
import com.jalvaro.balanceuploader.security.InstallationIdentityStore;
import net.minecraft.class_310;
import net.minecraft.class_642;
import net.minecraft.client.main.Main;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The mod loaded once by the launcher stand-in, against the auth service stand-in; lines typed as on its console. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JobsTest {
    /**
     * Holds every byte printed since launch. Readers slice it from an offset taken from
     * LOG.size(), so text printed by earlier tests cannot satisfy a later test's expectation.
     */
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    /**
     * This relative path resolves against the working directory, which the FabricLoader stub also
     * uses as the base of its config directory.
     */
    private static final Path IDENTITY = Path.of("config", "verificador", "identity.dat");
    /**
     * The game joins this host at launch, and hostOutsideTheGameHostSendsNothing rejoins it when
     * it finishes.
     */
    private static final String SERVER = "play.game-host.example:25565";
    private static AuthService auth;
    private static String base;

    @BeforeAll
    static void launch() throws Exception {
        // The original stream is kept so output still reaches the console while it is also
        // captured.
        PrintStream console = System.out;
        // Each byte goes to both the console and LOG. The method is synchronized so that, across
        // threads, both copies receive bytes in the same order. The stream autoflushes and encodes
        // as UTF-8.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public synchronized void write(int b) {
                console.write(b);
                LOG.write(b);
            }
        }, true, StandardCharsets.UTF_8));
        // The minimum of 1000 is the one that balanceBelowTheMinimumIsNotEligible expects to see
        // in the mod's message.
        auth = new AuthService(0, 1000);
        base = "http://localhost:" + auth.server.getAddress().getPort();
        // The property is set ahead of Main.start, so the URL is in place however early the mod
        // reads it.
        System.setProperty("balanceuploader.authBase", base);
        // The run starts with no stored identity, so the identity file that the identity test
        // reads is the one created during this run.
        Files.deleteIfExists(IDENTITY);
        Main.start(new String[]{"--server", SERVER});
    }

    /** Types the lines, then waits for the output since then to hold expected, and returns that output. */
    private static String type(String expected, String... lines) throws InterruptedException {
        // This is a byte offset, because since decodes from this position in LOG's bytes.
        int from = LOG.size();
        for (String line : lines) {
            // Each line is queued as a task on the client, in order, instead of running on the
            // test thread.
            class_310.method_1551().execute(() -> Main.handle(line));
        }
        // The loop polls every 20 ms for up to 10 s. fail throws, which is the only exit besides a
        // match.
        for (long deadline = System.currentTimeMillis() + 10000; ; Thread.sleep(20)) {
            // The whole slice is reread on each round, because replies from the HTTP service print
            // from other threads at any time.
            String output = since(from);
            if (output.contains(expected)) {
                return output;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("Expected \"" + expected + "\" in:\n" + output);
            }
        }
    }

    private static String since(int from) {
        byte[] all = LOG.toByteArray();
        // Offsets count bytes, not characters: "¡" and "í" are two bytes each in UTF-8.
        return new String(all, from, all.length - from, StandardCharsets.UTF_8);
    }

    @Test
    void modLoads() {
        // Reads from offset 0, since the load line is printed during launch, before any test runs.
        assertTrue(since(0).contains("[BalanceUploader] ¡Cargado!"));
    }

    @Test
    void balanceCommandsArmTheCaptureWindow() throws Exception {
        // The configured command "saldo" joins the balance commands. The loop below shows that
        // arguments ("/bal otro") and upper case ("/MONEY") still arm the window.
        ModConfigManager.get().command = "saldo";
        for (String command : List.of("/balance", "/bal otro", "/MONEY", "/coins", "/saldo")) {
            String output = type("[to server] " + command, command);
            assertTrue(output.contains("Ventana de captura activada (7000ms) for: " + command), output);
        }
        // "/balances" does not arm the window, so only whole command words match, not prefixes.
        for (String command : List.of("/help", "/balances")) {
            assertFalse(type("[to server] " + command, command).contains("for: " + command));
        }
        ModConfigManager.init();
    }

    @Test
    void balanceIsReadInsideTheWindowOnlyWithAKeyword() throws Exception {
        // "Tienes 99" has no keyword and is skipped. "$1.234,56" reads as 1234.56. "Saldo: 77" has
        // a keyword yet gives no SALDO line by the time the link appears, so only the first
        // captured balance in a window is expected.
        String output = type("[chat] Presiona aquí", "/balance", "server: Tienes 99", "server: Tu saldo: $1.234,56", "server: Saldo: 77");
        assertTrue(output.contains("SALDO: 1234.56"));
        assertFalse(output.contains("SALDO: 99") || output.contains("SALDO: 77"), output);
    }

    @Test
    void eligibleBalanceGivesALinkThatOpensTheAuction() throws Exception {
        // Waits for the mod to print the signed request, then takes its sessionId from that JSON.
        String signed = type("\"signature\"", "/balance", "server: Tu saldo: $1.234,56");
        Matcher session = Pattern.compile("\"sessionId\":\"(\\w+)\"").matcher(signed);
        assertTrue(session.find());
        // Built the way the service's verify builds launchUrl, from the Host header, which here
        // equals base.
        String launchUrl = base + "/auction?session=" + session.group(1);
        // No lines are typed: this only waits for the link line, whose click runs /lnopenauction
        // with the URL.
        type("Presiona aquí para abrir la subasta (el acceso se prepara automáticamente)  [click: /lnopenauction " + launchUrl + "]");
        // The line "click" is expected to run that link's command, which the browser stub reports
        // as opening the URL.
        type("[browser] opening " + launchUrl, "click");
    }

    @Test
    void gameKeepsRunningWhileTheServiceIsSlow() throws Exception {
        // The service answers one request at a time: a held request keeps it from answering the mod.
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        auth.server.createContext("/held", exchange -> {
            held.countDown();
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        // Until release, the service is stuck on this request.
        HttpClient.newHttpClient().sendAsync(HttpRequest.newBuilder(URI.create(base + "/held")).build(),
                HttpResponse.BodyHandlers.discarding());
        // Typing starts only once the handler is really blocked; otherwise the mod's request could
        // be answered first.
        held.await();
        try {
            // The open-auction command still reaches the browser while the balance request waits
            // on the blocked service, so the client thread keeps running.
            type("[browser] opening https://example.org/b", "/balance", "server: Saldo: 2000", "/lnopenauction https://example.org/b");
        } finally {
            // The service is released even when the wait fails, so later tests are not left facing
            // a stuck service.
            release.countDown();
        }
        // After release, the queued verification of 2000 (at least 1000) completes and the link
        // appears.
        type("Presiona aquí para abrir la subasta");
    }

    @Test
    void balanceBelowTheMinimumIsNotEligible() throws Exception {
        // 50 is below the service's minimum of 1000, so the reply has eligible false with
        // minBalance 1000.
        type("[chat] No elegible. Saldo mínimo: 1000", "/balance", "server: Saldo: 50");
    }

    @Test
    void hostOutsideTheGameHostSendsNothing() throws Exception {
        class_310 client = class_310.method_1551();
        // The same player moves to another host, and the mod must refuse it before registering the
        // installation.
        client.join(client.field_1724, new class_642("play.other.example"));
        try {
            String output = type("[chat] Saldo: 2000", "/balance", "server: Saldo: 2000");
            assertTrue(output.contains("Host no permitido para generar código: play.other.example"));
            assertFalse(output.contains("Registrando instalación"));
        } finally {
            // Restores SERVER so the tests that follow run against the allowed host.
            client.join(client.field_1724, new class_642(SERVER));
        }
    }

    @Test
    @Order(Integer.MAX_VALUE) // stops the service
    void unreachableServiceGivesTheErrorLine() throws Exception {
        // JUnit gives methods without @Order a default order below Integer.MAX_VALUE, so this stop
        // comes after every other test. stop(0) closes the server at once, so the mod's requests
        // fail.
        auth.server.stop(0);
        type("[chat] No se pudo generar el acceso a subastas.", "/balance", "server: Saldo: 2000");
    }

    @Test
    void openAuctionCommandRunsOnTheClientForWebUrlsOnly() throws Exception {
        String output = type("[browser] opening https://example.org/a", "/lnopenauction https://example.org/a");
        // No "[to server]" line appears, so the command ran as a client command and was never
        // forwarded.
        assertFalse(output.contains("[to server]"));
        // An ftp URL is refused with the red (§c) failure line instead of opening the browser.
        type("[chat] §cNo se pudo abrir la subasta automáticamente.", "/lnopenauction ftp://x");
    }

    @Test
    void pollingSendsTheCommandOncePerInterval() throws Exception {
        int from = LOG.size();
        ModConfigManager.get().pollIntervalMs = 300;
        Thread.sleep(1000);
        ModConfigManager.get().pollIntervalMs = 0;
        String output = since(from);
        long sent = output.lines().filter("[to server] /balance"::equals).count();
        // With 1000 ms at a 300 ms interval, about 3 sends are expected; the bounds 2 to 5 allow
        // for tick and sleep timing.
        assertTrue(sent >= 2 && sent <= 5, output);
        assertTrue(output.contains("Ventana de captura activada (7000ms) for: /balance"));
    }

    @Test
    void identityIsWrittenOnceAndAWrongHeaderReplacesIt() throws Exception {
        byte[] written = Files.readAllBytes(IDENTITY);
        String id = InstallationIdentityStore.loadOrCreate().installationId();
        assertEquals(id, InstallationIdentityStore.loadOrCreate().installationId());
        assertArrayEquals(written, Files.readAllBytes(IDENTITY));

        // The length-prefixed strings are written in the order header, ID, secret, so only the
        // header is wrong.
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(IDENTITY))) {
            out.writeUTF("OTRA_CABECERA");
            out.writeUTF(id);
            out.writeUTF("secreto");
        }
        assertNotEquals(id, InstallationIdentityStore.loadOrCreate().installationId());
        // The original file is put back, so the installation the service already registered keeps
        // working for later tests.
        Files.write(IDENTITY, written);
    }
}
