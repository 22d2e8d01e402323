/*
 * Checks the two messages a player gets when guilds cannot run: first from a config with
 * enabled=false, then from a config with no database settings that is reloaded in place. The
 * second case is given an accepting server-key check, so only the missing database can block it.
 */
package com.galrano;

import net.minecraft.server.Main;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ConfigTest {
    @Test
    void aDisabledConfigAndAMissingDatabaseEachTellThePlayer() throws Exception {
        Main host = Host.boot("enabled=false\nserver-key=test\n");
        host.line("join alice");
        assertEquals("As guildas estão desativadas neste servidor.", Host.answer(host, "alice", "/guild list"));

        Host.config("server-key=test\n");
        GConfig.load();
        ServerKey.start(hash -> true);
        assertEquals("Guildas indisponíveis: banco de dados não configurado ou fora do ar.", Host.answer(host, "alice", "/guild list"));
    }
}
