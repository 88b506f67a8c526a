// Stand-in for the local player (ClientPlayerEntity): its name, UUID, connection, and the chat it shows.
package net.minecraft;

public class class_746 {
    private final String name;
    private final String uuid;
    public final class_634 field_3944;
    private volatile String lastClickCommand;

    public class_746(String name, String uuid, class_634 networkHandler) {
        this.name = name;
        this.uuid = uuid;
        this.field_3944 = networkHandler;
    }

    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }

    public String method_5845() {
        return uuid;
    }

    /** Shows a message in chat: its plain text, and the command that clicking it runs. */
    public void method_7353(class_2561 message, boolean overlay) {
        String line = "[chat] " + message.getString();
        if (message.method_10866().clickEvent() instanceof class_2558.class_10609 run) {
            lastClickCommand = run.command();
            line += "  [click: " + run.command() + "]";
        }
        System.out.println(line);
    }

    /** The command of the newest clickable message in chat, or null. */
    public String lastClickCommand() {
        return lastClickCommand;
    }
}
