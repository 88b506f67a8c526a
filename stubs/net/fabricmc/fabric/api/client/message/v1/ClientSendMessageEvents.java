// Stand-in for Fabric API's events of messages the client sends; a listener returning false stops one.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;

public final class ClientSendMessageEvents {
    public static final Event<AllowChat> ALLOW_CHAT = new Event<>(listeners -> message ->
            listeners.stream().allMatch(l -> l.allowSendChatMessage(message)));
    public static final Event<AllowCommand> ALLOW_COMMAND = new Event<>(listeners -> command ->
            listeners.stream().allMatch(l -> l.allowSendCommandMessage(command)));

    private ClientSendMessageEvents() {
    }

    @FunctionalInterface
    public interface AllowChat {
        boolean allowSendChatMessage(String message);
    }

    @FunctionalInterface
    public interface AllowCommand {
        boolean allowSendCommandMessage(String command);
    }
}
