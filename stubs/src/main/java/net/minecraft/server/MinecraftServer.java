/*
 * Stand-in for Minecraft's dedicated server, not part of the mod: its players and its one server
 * thread, which runs the tasks handed to execute in order.
 */
package net.minecraft.server;

import net.minecraft.class_3324;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MinecraftServer {
    private final class_3324 players = new class_3324();
    private volatile Thread thread;
    private final ExecutorService tasks = Executors.newSingleThreadExecutor(r -> {
        thread = new Thread(r, "Server thread");
        thread.setDaemon(true);
        return thread;
    });

    public class_3324 method_3760() {
        return players;
    }

    public boolean method_18854() {
        return Thread.currentThread() == thread;
    }

    /** A task that throws is logged, as the game does, and the thread goes on. */
    public void execute(Runnable task) {
        tasks.execute(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        });
    }
}
