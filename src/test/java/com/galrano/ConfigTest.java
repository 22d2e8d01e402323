package com.galrano;

import net.minecraft.server.Main;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ConfigTest {
    @Test
    void aDisabledConfigAndAMissingDatabaseEachTellThePlayer() throws Exception {
        Main host = Host.boot("enabled=false\nserver-key=test\n");
        host.line("join alice");
        host.line("alice /guild list");
        assertEquals("As guildas estão desativadas neste servidor.", Host.last(host, "alice"));

        Host.config("server-key=test\n");
        GConfig.load();
        ServerKey.start(hash -> true);
        host.line("alice /guild list");
        assertEquals("Guildas indisponíveis: banco de dados não configurado ou fora do ar.", Host.last(host, "alice"));
    }
}
