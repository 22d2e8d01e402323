/*
 * Settings from config/guilds.properties in the server's folder. A missing file or key takes its
 * default: enabled, a random server id, no database and no server key.
 */
package com.galrano;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.UUID;

final class GConfig {
    private GConfig() {}

    private static final Path FILE = Path.of("config", "guilds.properties");
    /** Drawn once per run, so events this server stores are still told apart from other servers'. */
    private static final String RANDOM_ID = UUID.randomUUID().toString();
    private static volatile Properties props = new Properties();

    static void load() {
        Properties p = new Properties();
        if (Files.exists(FILE)) {
            try (Reader r = Files.newBufferedReader(FILE)) {
                p.load(r);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        props = p;
    }

    private static String get(String key, String fallback) {
        return props.getProperty(key, fallback).trim();
    }

    private static int number(String key, int fallback) {
        return Integer.parseInt(get(key, String.valueOf(fallback)));
    }

    static boolean configEnabled() {
        return Boolean.parseBoolean(get("enabled", "true"));
    }

    static String serverId() {
        return get("server-id", RANDOM_ID);
    }

    static int maxMembers() {
        return number("max-members", 20);
    }

    static int inviteExpirySeconds() {
        return number("invite-expiry-seconds", 300);
    }

    static int motdMax() {
        return number("motd-max", 100);
    }

    static int descriptionMax() {
        return number("description-max", 200);
    }

    /** Empty when no database is configured. */
    static String dbUrl() {
        return get("db-url", "");
    }

    static String dbUser() {
        return get("db-user", "");
    }

    static String dbPassword() {
        return get("db-password", "");
    }

    /** Empty when none is configured: guilds then stay unavailable. */
    static String serverKey() {
        return get("server-key", "");
    }
}
