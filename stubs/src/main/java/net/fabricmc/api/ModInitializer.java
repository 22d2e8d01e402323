/* Stand-in for Fabric Loader's ModInitializer, not part of the mod: what a "main" entrypoint is. */
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
