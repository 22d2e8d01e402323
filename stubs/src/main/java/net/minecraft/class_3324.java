/* Stand-in for Minecraft's PlayerManager (class_3324), not part of the mod: the players online. */
package net.minecraft;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_3324 {
    private final List<class_3222> players = new CopyOnWriteArrayList<>();

    public class_3222 method_14602(UUID id) {
        for (class_3222 p : players) if (p.method_5667().equals(id)) return p;
        return null;
    }

    public class_3222 method_14566(String name) {
        for (class_3222 p : players) if (p.method_5820().equalsIgnoreCase(name)) return p;
        return null;
    }

    public List<class_3222> method_14571() {
        return players;
    }
}
