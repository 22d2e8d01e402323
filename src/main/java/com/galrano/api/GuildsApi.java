/*
 * Static pass-through wrappers over GService's api methods, holding no state; the private
 * constructor blocks instantiation.
 */
package com.galrano.api;

import com.galrano.GService;

import java.util.UUID;

/** Entry points for other modules. Any failure returns null (or is ignored) rather than throwing. */
public final class GuildsApi {
    private GuildsApi() {}

    public record Info(String name, String tag, String role, String leader, String motd, String description, int members) {}

    public static String guildKey(UUID player) {
        // Catching Throwable also swallows Errors, so a null here cannot be told apart from a null
        // returned by GService itself.
        try { return GService.apiGuildKey(player); } catch (Throwable t) { return null; }
    }

    public static void announce(String guildKey, String text) {
        // Callers get no signal whether the announcement went through.
        try { GService.apiAnnounce(guildKey, text); } catch (Throwable ignored) {}
    }

    public static Info of(UUID player) {
        try { return GService.apiInfo(player); } catch (Throwable t) { return null; }
    }
}
