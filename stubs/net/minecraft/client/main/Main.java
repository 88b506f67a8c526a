// Stand-in for the game's launcher: loads the client mods from fabric.mod.json as Fabric Loader does, joins
// as the player and runs the client loop; the console plays the player and the game server.
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_642;
import net.minecraft.class_746;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

/**
 * Runs the client from the console: start parses paired options, runs every client entrypoint
 * listed in each fabric.mod.json on the classpath, registers commands into a new dispatcher, joins
 * as the player, then ticks the client every 50 ms on its own thread; main queues each console
 * line to handle with execute and exits once input ends.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        start(args);
        class_310 client = class_310.method_1551();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null; ) {
            String input = line;
            client.execute(() -> handle(input));
        }
        client.execute(() -> System.exit(0));
    }

    /** Options --username NAME, --uuid UUID and --server ADDRESS (none: singleplayer). */
    public static void start(String[] args) throws Exception {
        String username = "Player";
        String uuid = null;
        String server = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--username" -> username = args[i + 1];
                case "--uuid" -> uuid = args[i + 1];
                case "--server" -> server = args[i + 1];
                default -> throw new IllegalArgumentException("Unknown option: " + args[i]);
            }
        }
        if (uuid == null) {
            uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8)).toString();
        }

        for (URL modJson : Collections.list(Main.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(modJson.openStream(), StandardCharsets.UTF_8)) {
                // Entries are read only as class-name strings from "client", unlike Fabric Loader,
                // which also accepts object entries naming an adapter and runs "main" entrypoints.
                for (JsonElement entrypoint : JsonParser.parseReader(reader).getAsJsonObject()
                        .getAsJsonObject("entrypoints").getAsJsonArray("client")) {
                    ((ClientModInitializer) Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance())
                            .onInitializeClient();
                }
            }
        }

        CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);

        class_310 client = class_310.method_1551();
        client.join(new class_746(username, uuid, new class_634(dispatcher)), server == null ? null : new class_642(server));
        new Thread(() -> {
            while (true) {
                client.tick();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "Render thread").start();
    }

    /** One console line, on the client thread: "/COMMAND" sends a command, "server: TEXT" is a game message
     *  from the server, "click" clicks the newest clickable message, and any other line is chat. */
    public static void handle(String line) {
        class_746 player = class_310.method_1551().field_1724;
        if (line.startsWith("/")) {
            player.field_3944.method_45730(line.substring(1));
        } else if (line.startsWith("server: ")) {
            class_2561 message = class_2561.method_43470(line.substring("server: ".length()));
            ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(message, false);
            player.method_7353(message, false);
        } else if (line.equals("click")) {
            String command = player.lastClickCommand();
            if (command == null) {
                System.out.println("[chat] nothing to click");
            } else {
                player.field_3944.method_45730(command.startsWith("/") ? command.substring(1) : command);
            }
        } else {
            player.field_3944.method_45729(line);
        }
    }
}
