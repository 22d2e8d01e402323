/*
 * Stand-in for Minecraft's ServerCommandSource (class_2168), not part of the mod: who runs a command
 * (a player, or the console without one) with which permission level, and where answers go.
 */
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.server.MinecraftServer;

import java.util.function.Supplier;

public class class_2168 {
    private final MinecraftServer server;
    private final class_3222 player;
    private final int level;

    public class_2168(MinecraftServer server, class_3222 player, int level) {
        this.server = server;
        this.player = player;
        this.level = level;
    }

    public class_3222 method_44023() {
        return player;
    }

    public class_3222 method_9207() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    public void method_9226(Supplier<class_2561> text, boolean broadcastToOps) {
        method_9213(text.get());
    }

    public void method_9213(class_2561 text) {
        if (player != null) player.method_43496(text);
        else System.out.println("console <- " + text.getString());
    }

    public boolean method_9259(int level) {
        return this.level >= level;
    }

    public MinecraftServer method_9211() {
        return server;
    }
}
