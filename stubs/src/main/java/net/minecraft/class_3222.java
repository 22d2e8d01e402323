/*
 * Stand-in for Minecraft's ServerPlayerEntity (class_3222), not part of the mod: a player's id and
 * name, and what the server sent them. Messages are printed as the player's client would show them.
 */
package net.minecraft;

import net.minecraft.server.Main;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_3222 {
    public final List<class_2561> messages = new CopyOnWriteArrayList<>();
    public final List<class_2540> packets = new CopyOnWriteArrayList<>();
    private final UUID id;
    private final String name;

    public class_3222(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public void method_43496(class_2561 text) {
        messages.add(text);
        System.out.println(name + " <- " + Main.show(text));
    }

    public UUID method_5667() {
        return id;
    }

    public String method_5820() {
        return name;
    }
}
