/*
 * Drives the /guild command end to end on one shared server. The server boots on emptied tables,
 * and twenty-three players join it once. Each test creates its own guild with its own players, so
 * no test sees another's members or invites. A command's answer is the first message it brings the
 * player; notices to other players arrive later and are awaited for up to five seconds.
 */
package com.galrano;

import net.minecraft.server.Main;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommandsTest {
    static Main host;

    @BeforeAll
    static void boot() throws Exception {
        // With no extra config this takes the database settings from the environment, accepts the
        // server key and empties the tables.
        host = Host.open("");
        for (String p : "ana bruno caio duda eli fabi gil hugo ivo jade kaio leo mia nina otto paulo quim rita saulo tito uli vera xico".split(" "))
            host.line("join " + p);
    }

    /**
     * Returns only the first message the command brings the player, or an empty string when it
     * brings none.
     */
    static String guild(String player, String args) throws Exception {
        return Host.answer(host, player, "/guild " + args);
    }

    /**
     * Both answers are discarded, so a failed invite or accept shows up only in a later assertion.
     */
    static void join(String leader, String player, String guild) throws Exception {
        guild(leader, "invite " + player);
        guild(player, "accept " + guild);
    }

    @Test
    void create() throws Exception {
        // The tag typed as "lob" comes back as LOB.
        assertEquals("Guilda [LOB] Lobos criada! Convide jogadores com /guild invite <nick>.", guild("ana", "create Lobos lob"));
    }

    @Test
    void inviteThenAcceptTypedOrClicked() throws Exception {
        guild("bruno", "create Ursos URS");
        assertEquals("Convite enviado para caio.", guild("bruno", "invite caio"));
        assertEquals("Você entrou na guilda [URS] Ursos!", guild("caio", "accept Ursos"));
        guild("bruno", "invite duda");
        // The invite reaches duda later, so it is awaited; its first click command, run as if
        // typed, has the same effect as /guild accept.
        String click = Main.clicks(Host.await(host, "duda", "bruno convidou você para a guilda [URS] Ursos")).get(0);
        assertEquals("Você entrou na guilda [URS] Ursos!", Host.answer(host, "duda", click));
    }

    @Test
    void denyAndInvites() throws Exception {
        guild("eli", "create Corvos COR");
        guild("eli", "invite fabi");
        assertEquals("Convites pendentes:\n - [COR] Corvos (de eli)\nUse /guild accept <guilda> ou /guild deny <guilda>.",
                guild("fabi", "invites"));
        // With no guild named, deny acts on the only pending invite, which leaves the invite list
        // empty.
        assertEquals("Convite recusado.", guild("fabi", "deny"));
        assertEquals("Você não tem convites pendentes.", guild("fabi", "invites"));
    }

    @Test
    void leaveAndKick() throws Exception {
        guild("gil", "create Garras GAR");
        join("gil", "hugo", "Garras");
        join("gil", "ivo", "Garras");
        assertEquals("Você saiu da guilda [GAR] Garras.", guild("hugo", "leave"));
        assertEquals("ivo foi expulso.", guild("gil", "kick ivo"));
        assertNotNull(Host.await(host, "ivo", "Você foi expulso da guilda [GAR] Garras."));
        // An unknown nick is answered with a message rather than a command error.
        assertEquals("Jogador desconhecido: fantasma", guild("gil", "kick fantasma"));
    }

    @Test
    void disbandAndAdminDisband() throws Exception {
        guild("jade", "create Leoes LEO");
        join("jade", "kaio", "Leoes");
        assertEquals("Guilda dissolvida.", guild("jade", "disband"));
        assertNotNull(Host.await(host, "kaio", "A guilda [LEO] Leoes foi dissolvida."));
        guild("jade", "create Pardos PAR");
        // The dispatcher skips any node whose requirement the source fails, so a player who types
        // the admin branch gets the unknown-command error.
        assertEquals("Unknown or incomplete command: guild admin disband Pardos", guild("kaio", "admin disband Pardos"));
        // The same command issued from the console goes through, and the leader is told
        // afterwards.
        host.line("console /guild admin disband Pardos");
        assertNotNull(Host.await(host, "jade", "A guilda [PAR] Pardos foi dissolvida por um administrador."));
        assertEquals("Guilda não encontrada.", guild("kaio", "info Pardos"));
    }

    @Test
    void transfer() throws Exception {
        guild("leo", "create Ninhos NIN");
        join("leo", "mia", "Ninhos");
        assertEquals("Liderança passada para mia.", guild("leo", "transfer mia"));
        // After the transfer, leo is no longer leader, so a second transfer is refused.
        assertEquals("Só o líder pode passar a liderança.", guild("leo", "transfer mia"));
    }

    @Test
    void motdDescInfoAndList() throws Exception {
        guild("nina", "create Pumas PUM");
        // The three spaces typed in "Treino   às 20h" come back as one in the info below.
        assertEquals("Mensagem do dia atualizada.", guild("nina", "motd Treino   às 20h"));
        assertEquals("Descrição atualizada.", guild("nina", "desc Caçadores da noite"));
        // "pumas" finds Pumas, so the lookup ignores case; with no max-members set, the cap shows
        // as 20.
        assertEquals("=== [PUM] Pumas ===\nMembros: 1/20\nCaçadores da noite\nMOTD: Treino às 20h\nnina (Líder)",
                guild("otto", "info pumas"));
        // Uses contains because the list also holds guilds created by the other tests.
        assertTrue(guild("otto", "list").contains("\n - [PUM] Pumas — 1 membros"));
    }

    @Test
    void rolesAndSetrole() throws Exception {
        guild("paulo", "create Raios RAI");
        join("paulo", "quim", "Raios");
        // Roles are created through the screen's action line, whose answer is a packet rather than
        // a chat message, so nothing is awaited here.
        host.line("paulo action role_create Oficial - 10 1");
        assertEquals("Cargos de [RAI] Raios:\n - Líder (todas as permissões)\n - Oficial (prioridade 10): [INVITE]\n - Membro (prioridade 1)",
                guild("quim", "roles"));
        // "oficial" matches the role Oficial.
        assertEquals("quim agora é Oficial.", guild("paulo", "setrole quim oficial"));
        assertNotNull(Host.await(host, "quim", "Seu cargo na guilda [RAI] agora é Oficial."));
    }

    @Test
    void chatReachesTheGuildOnly() throws Exception {
        guild("rita", "create Tigres TIG");
        join("rita", "saulo", "Tigres");
        // Rejoining warms the caches that chat reads without waiting for the store.
        host.line("quit saulo");
        host.line("join saulo");
        host.line("saulo /guild chat Olá, tigres!");
        assertNotNull(Host.await(host, "rita", "[TIG] saulo: Olá, tigres!"));
        // By this point rita's copy has already arrived, yet tito, who is outside the guild, has
        // received nothing.
        assertTrue(Host.player(host, "tito").messages.isEmpty());
        assertEquals("Você não está em uma guilda.", guild("tito", "chat oi"));
    }

    @Test
    void anInvalidName() throws Exception {
        // "a!" is too short and holds a character outside letters, digits and _.
        assertEquals("Nome inválido: use 3 a 15 letras, números ou _.", guild("uli", "create a! XX"));
    }
}
