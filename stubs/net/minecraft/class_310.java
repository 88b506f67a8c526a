// Stand-in for the game client (MinecraftClient): its task queue, the player and the server joined.
package net.minecraft;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class class_310 {
    private static final class_310 INSTANCE = new class_310();

    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    public volatile class_746 field_1724;
    private volatile class_642 server;

    public static class_310 method_1551() {
        return INSTANCE;
    }

    /** Queues a task for the client thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public class_634 method_1562() {
        class_746 player = field_1724;
        return player == null ? null : player.field_3944;
    }

    public class_642 method_1558() {
        return server;
    }

    /** Joins a server as the player; a null server is singleplayer. */
    public void join(class_746 player, class_642 server) {
        this.server = server;
        field_1724 = player;
    }

    /** One client tick: runs the queued tasks, then the END_CLIENT_TICK listeners. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }
}
