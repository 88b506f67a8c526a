// Stand-in for the connection to the game server (ClientPlayNetworkHandler), with Fabric API's hooks
// for sent messages and client commands. What reaches the game server is printed.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;

public class class_634 {
    private final CommandDispatcher<FabricClientCommandSource> dispatcher;

    public class_634(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        this.dispatcher = dispatcher;
    }

    /** Sends a command (no leading slash): a client command runs here, any other goes to the server. */
    public void method_45730(String command) {
        if (!ClientSendMessageEvents.ALLOW_COMMAND.invoker().allowSendCommandMessage(command)) {
            return;
        }
        try {
            dispatcher.execute(command, new FabricClientCommandSource() {
            });
        } catch (CommandSyntaxException notClientCommand) {
            System.out.println("[to server] /" + command);
        }
    }

    public void method_45729(String message) {
        if (ClientSendMessageEvents.ALLOW_CHAT.invoker().allowSendChatMessage(message)) {
            System.out.println("[to server] " + message);
        }
    }
}
