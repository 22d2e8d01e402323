/*
 * Boots the stand-in server with the mod as the game does, in surefire's server folder, on the
 * database that .ci/run names in GUILDS_DB_URL, GUILDS_DB_USER and GUILDS_DB_PASSWORD.
 */
package com.galrano;

import com.galrano.net.GPackets;
import net.minecraft.class_2561;
import net.minecraft.class_2540;
import net.minecraft.class_3222;
import net.minecraft.server.Main;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

final class Host {
    private Host() {}

    static final String DATABASE = "db-url=" + System.getenv("GUILDS_DB_URL") + "\ndb-user=" + System.getenv("GUILDS_DB_USER")
            + "\ndb-password=" + System.getenv("GUILDS_DB_PASSWORD") + "\n";

    static void config(String text) throws Exception {
        Files.createDirectories(Path.of("config"));
        Files.writeString(Path.of("config", "guilds.properties"), text);
    }

    /** Starts the server, and returns once the server-key check that start hands the I/O pool has run. */
    static Main boot(String config) throws Exception {
        config(config);
        Main host = new Main();
        while (((ThreadPoolExecutor) GService.IO).getCompletedTaskCount() == 0) Thread.sleep(10);
        return host;
    }

    /** On emptied tables, behind the server key: the tests hand it a check of their own, which accepts. */
    static Main open(String config) throws Exception {
        Main host = boot(DATABASE + "server-key=test\n" + config);
        ServerKey.start(hash -> true);
        try (Connection c = DriverManager.getConnection(System.getenv("GUILDS_DB_URL"), System.getenv("GUILDS_DB_USER"),
                System.getenv("GUILDS_DB_PASSWORD")); Statement st = c.createStatement()) {
            for (String table : List.of("guilds", "roles", "members", "invites", "events")) st.execute("DELETE FROM " + table);
        }
        return host;
    }

    static class_3222 player(Main host, String name) {
        return host.server.method_3760().method_14566(name);
    }

    static UUID id(Main host, String name) {
        return player(host, name).method_5667();
    }

    /** Runs what the player types and returns the first message it brought them: the command's own answer. */
    static String answer(Main host, String name, String typed) throws Exception {
        List<class_2561> messages = player(host, name).messages;
        int before = messages.size();
        host.line(name + " " + typed);
        return messages.size() > before ? messages.get(before).getString() : "";
    }

    /** The first message holding text that the player receives within five seconds, or null. */
    static class_2561 await(Main host, String name, String text) throws InterruptedException {
        for (int i = 0; i < 50; i++, Thread.sleep(100))
            for (class_2561 m : player(host, name).messages) if (m.getString().contains(text)) return m;
        return null;
    }

    /** The last snapshot sent to the player, read back from its bytes. */
    static GPackets.GuildSnapshot snapshot(Main host, String name) {
        List<class_2540> packets = player(host, name).packets;
        return GPackets.GuildSnapshot.read(packets.get(packets.size() - 1));
    }
}
