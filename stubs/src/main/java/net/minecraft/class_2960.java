/* Stand-in for Minecraft's Identifier (class_2960), not part of the mod: a channel's name. */
package net.minecraft;

public record class_2960(String namespace, String path) {
    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
