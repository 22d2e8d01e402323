/*
 * The licence check. Guilds answer only once the network's database has accepted the SHA-256 hash
 * of this server's key; no key ships with the mod.
 */
package com.galrano;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.function.Predicate;

final class ServerKey {
    private ServerKey() {}

    /** Set only by an accepted check and never cleared, so a later refusal cannot race it. */
    private static volatile boolean ok;

    static boolean ok() {
        return ok;
    }

    /** Hands the hash of the configured key to check; an empty key, a refusal or a throw leave guilds unavailable. */
    static void start(Predicate<String> check) {
        String key = GConfig.serverKey();
        try {
            if (key.isEmpty()) throw new IllegalStateException("no server-key in config/guilds.properties");
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(key.getBytes(StandardCharsets.UTF_8)));
            if (!check.test(hash)) throw new IllegalStateException("server key not accepted");
            ok = true;
        } catch (Throwable t) {
            Guilds.LOGGER.error("Guilds unavailable on this server: {}", t.toString());
        }
    }
}
