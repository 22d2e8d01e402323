/*
 * Boots without the tests' accepting key check, so the real check runs against the database first.
 * Until a check accepts, both the /guild command and the screen's open request answer that guilds
 * are unavailable. Handing ServerKey an accepting check then lets the same command reach the
 * database.
 */
package com.galrano;

import com.galrano.net.GPackets;
import net.minecraft.server.Main;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class StartTest {
    @Test
    void guildsWaitForTheServerKeyThenAnswerFromTheDatabase() throws Exception {
        Main host = Host.boot(Host.DATABASE + "server-key=test\n");
        host.line("join starter");
        // The real check asked the database, whose key table holds no row for this hash.
        assertEquals("Guildas indisponíveis neste servidor.", Host.answer(host, "starter", "/guild info"));
        host.line("starter open");
        GPackets.GuildSnapshot empty = Host.snapshot(host, "starter");
        assertFalse(empty.ok());
        assertEquals("Guildas indisponíveis neste servidor.", empty.message());

        ServerKey.start(hash -> true);
        assertEquals("Você não está em uma guilda. Use /guild info <nome> ou /guild list.", Host.answer(host, "starter", "/guild info"));
    }
}
