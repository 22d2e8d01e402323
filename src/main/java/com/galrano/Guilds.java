/*
 * The mod's entrypoint ("main" in fabric.mod.json): loads the config and hooks GService, the /guild
 * commands and the screen's packets into the server's events.
 */
package com.galrano;

import com.galrano.net.GPackets;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Guilds implements ModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("guilds");

    @Override
    public void onInitialize() {
        GConfig.load();
        ServerLifecycleEvents.SERVER_STARTED.register(GService::start);
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> GService.stop());
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                GService.onJoin(handler.field_14140.method_5667(), handler.field_14140.method_5820()));
        CommandRegistrationCallback.EVENT.register(GCommands::register);
        GPackets.register();
    }
}
