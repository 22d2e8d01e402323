/*
 * Checks the packets of the guild screen. Each request line is run for a player, and the last
 * snapshot sent to that player is read back. A member's snapshot holds their guild, its roles and
 * its members by rank. An outsider's holds their invites and the guild list. Screen actions answer
 * with a fresh snapshot that carries the result message or the refusal.
 */
package com.galrano;

import com.galrano.net.GPackets;
import net.minecraft.server.Main;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PacketsTest {
    static Main host;

    @BeforeAll
    static void boot() throws Exception {
        host = Host.open("");
        for (String p : "zelia abel fora rui".split(" ")) host.line("join " + p);
    }

    /**
     * Reads the newest packet, so a request that sends no packet would return an older snapshot.
     */
    static GPackets.GuildSnapshot screen(String player, String request) throws Exception {
        host.line(player + " " + request);
        return Host.snapshot(host, player);
    }

    @Test
    void openShowsAMemberTheirGuildAndAnyoneElseTheirInvitesAndGuilds() throws Exception {
        host.line("zelia /guild create Falcoes FAL");
        host.line("zelia /guild invite abel");
        host.line("abel /guild accept");
        // An action line gives the verb, a name, a second name (the new name in an edit, "-" when
        // unused), a priority and a permission number.
        screen("zelia", "action role_create Oficial - 10 1");
        // The invite target is the player online here under the typed name.
        screen("zelia", "action invite fora - 0 0");

        GPackets.GuildSnapshot mine = screen("abel", "open");
        assertTrue(mine.ok() && mine.inGuild() && !mine.leaderSelf());
        assertEquals("zelia", mine.leader());
        // The leader's role is not among the snapshot's roles, while the /guild roles listing does
        // show it.
        assertEquals(List.of("Oficial", "Membro"), mine.roles().stream().map(GPackets.RoleInfo::name).toList());
        // By rank, not by name: the leader first.
        assertEquals(List.of("zelia", "abel"), mine.members().stream().map(GPackets.MemberInfo::name).toList());
        // The leader's rank is Integer.MAX_VALUE, above Membro's priority of 1.
        assertEquals(List.of(Integer.MAX_VALUE, 1), mine.members().stream().map(GPackets.MemberInfo::rank).toList());

        GPackets.GuildSnapshot theirs = screen("fora", "open");
        assertFalse(theirs.inGuild());
        assertEquals("Falcoes zelia", theirs.invites().get(0).guildName() + " " + theirs.invites().get(0).invitedBy());
        // fora is only invited, so Falcoes counts 2 members: zelia and abel.
        assertEquals(new GPackets.GuildInfo("Falcoes", "FAL", 2), theirs.browse().get(0));
    }

    @Test
    void actionsAnswerWithTheNewSnapshotOrTheRefusal() throws Exception {
        host.line("rui /guild create Rapinas RAP");
        GPackets.GuildSnapshot s = screen("rui", "action role_create Batedor - 10 1");
        assertEquals("Cargo Batedor criado (prioridade 10).", s.message());
        // Each entry reads name, priority and permission number; Membro stays at 1 0.
        assertEquals(List.of("Batedor 10 1", "Membro 1 0"), roles(s));
        // The edit renames Batedor to Vigia and sets its priority to 20 and its permissions to 3.
        s = screen("rui", "action role_edit Batedor Vigia 20 3");
        assertEquals("Cargo Vigia atualizado.", s.message());
        assertEquals(List.of("Vigia 20 3", "Membro 1 0"), roles(s));
        s = screen("rui", "action role_delete Vigia - 0 0");
        assertEquals("Cargo Vigia apagado; quem o tinha voltou para Membro.", s.message());
        assertEquals(List.of("Membro 1 0"), roles(s));

        // Priority 1000 lies outside 1 to 999, so the action is refused; the snapshot still
        // carries the guild, with ok false.
        s = screen("rui", "action role_create Chefe - 1000 0");
        assertFalse(s.ok());
        assertEquals("A prioridade vai de 1 a 999.", s.message());
        assertTrue(s.inGuild());
    }

    static List<String> roles(GPackets.GuildSnapshot s) {
        return s.roles().stream().map(r -> r.name() + " " + r.priority() + " " + r.perms()).toList();
    }
}
