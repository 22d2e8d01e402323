/* Stand-in for Minecraft's CommandRegistryAccess (class_7157), not part of the mod: only passed through. */
package net.minecraft;

public interface class_7157 {}
