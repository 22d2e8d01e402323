/*
 * Tests guild rules directly through GService and its store, and tests the join hook, the event
 * poller and GuildsApi through the server. The shared host is opened with max-members=2, so two
 * players fill a guild. The direct tests use random UUIDs for players who are not online; the
 * hook, poller and API tests join named players and read their ids from the server. fails checks
 * the exact message of the Model.GuildException that a call throws.
 */
package com.galrano;

import com.galrano.api.GuildsApi;
import net.minecraft.server.Main;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GuildRulesTest {
    static Main host;

    @BeforeAll
    static void boot() throws Exception {
        host = Host.open("max-members=2\n");
    }

    static void fails(String message, Executable job) {
        // assertThrows returns the exception it caught, so its message can be compared.
        assertEquals(message, assertThrows(Model.GuildException.class, job).getMessage());
    }

    @Test
    void takenNamesAndTagsOneGuildEachAndTheMemberCap() {
        UUID ana = UUID.randomUUID(), bia = UUID.randomUUID(), caio = UUID.randomUUID();
        GService.create(ana, "ana", "Alpha", "alp");
        // "ALPHA" clashes with "Alpha", so names are compared without regard to case.
        fails("Esse nome já está em uso.", () -> GService.create(bia, "bia", "ALPHA", "XYZ"));
        // The tag typed as "alp" earlier clashes with "ALP".
        fails("Essa tag já está em uso.", () -> GService.create(bia, "bia", "Beta", "ALP"));
        fails("Você já está em uma guilda.", () -> GService.create(ana, "ana", "Gamma", "GAM"));
        // Both invites go out while there is room; the second accept finds the guild at max-members.
        GService.invite(ana, "ana", bia, "bia");
        GService.invite(ana, "ana", caio, "caio");
        // Accepting with "alpha" brings the guild to two members, which is max-members.
        GService.accept(bia, "bia", "alpha");
        // With a null name, accept uses caio's only pending invite, and the guild refuses him
        // because it is full.
        fails("A guilda está cheia.", () -> GService.accept(caio, "caio", null));
    }

    @Test
    void anExpiredInviteIsNotOffered() {
        UUID dan = UUID.randomUUID(), eva = UUID.randomUUID();
        GService.create(dan, "dan", "Delta", "DEL");
        Model.Guild g = GService.store().guildByName("delta");
        // The invite's last value lies one millisecond in the past, which makes the invite
        // expired.
        GService.store().putInvite(new Model.Invite(g.id, g.name, g.tag, eva, dan, "dan", System.currentTimeMillis() - 1));
        assertEquals("Você não tem convites pendentes.", GService.invites(eva));
        // The refusal from accept is worded differently from the empty invite list above.
        fails("Você não tem convites.", () -> GService.accept(eva, "eva", null));
    }

    @Test
    void ranksAndPermissionsBoundWhatARoleMayDo() {
        UUID lia = UUID.randomUUID(), oto = UUID.randomUUID();
        GService.create(lia, "lia", "Ordem", "ORD");
        GService.invite(lia, "lia", oto, "oto");
        GService.accept(oto, "oto", null);
        // Oficial, at priority 10, gets only KICK and MANAGE_ROLES; Recruta, at priority 5, gets
        // no permissions.
        GService.roleCreate(lia, "Oficial", 10, EnumSet.of(Model.Perm.KICK, Model.Perm.MANAGE_ROLES));
        GService.roleCreate(lia, "Recruta", 5, EnumSet.noneOf(Model.Perm.class));
        GService.setRole(lia, oto, "oto", "oficial");
        // oto, now Oficial, lacks EDIT_INFO, so his change to the motd is refused.
        fails("Você não tem permissão para editar a guilda.", () -> GService.setMotd(oto, "oi"));
        // The leader ranks above Oficial, so oto's kick of the leader is refused.
        fails("Você só pode expulsar quem tem cargo abaixo do seu.", () -> GService.kick(oto, lia, "lia"));
        // MANAGE_ROLES lets oto edit Recruta, but he cannot grant EDIT_INFO because he does not
        // hold it himself.
        fails("Você só pode conceder permissões que você mesmo tem.",
                () -> GService.roleEdit(oto, "Recruta", null, null, EnumSet.of(Model.Perm.EDIT_INFO)));
        // A deleted role's members are moved to the default role in the store.
        GService.roleDelete(lia, "Oficial");
        assertEquals("member", GService.fresh(oto).member().roleId());
        assertEquals("Membro", GService.fresh(oto).roleName());
    }

    @Test
    void theJoinHookRenamesGreetsAndCountsInvites() throws Exception {
        host.line("join ze");
        host.line("join nova");
        UUID ze = Host.id(host, "ze");
        host.line("ze /guild create Echo ECH");
        host.line("ze /guild motd Bem-vindos");
        host.line("ze /guild invite nova");
        // Stores a stale name, so the join hook must write "ze" back when ze rejoins.
        GService.store().renameMember(ze, "zeantigo");
        host.line("quit ze");
        host.line("quit nova");
        // Rejoining runs the join hook for both players.
        host.line("join ze");
        host.line("join nova");
        assertEquals("ze", GService.store().member(ze).name());
        // The leader is greeted with the guild's tag, name and motd.
        assertNotNull(Host.await(host, "ze", "Guilda [ECH] Echo — Bem-vindos"));
        // nova's one pending invite, sent by ze before the quit, is counted on join.
        assertNotNull(Host.await(host, "nova", "Você tem 1 convite(s) de guilda. Use /guild invites."));
    }

    @Test
    void thePollerAppliesEventsStoredByAnotherServer() throws Exception {
        host.line("join remo");
        // Host.id gives the UUID the server assigned to remo.
        UUID remo = Host.id(host, "remo");
        host.line("remo /guild create Remota REM");
        Model.Guild g = GService.membership(remo).guild();
        // Another server kicks remo: its store write, then its event.
        GService.store().deleteMember(remo);
        // The event is marked "other", as if written by a different server.
        GService.store().insertEvent(new GStore.Event(g.id, "notify", remo, "Expulso lá.", System.currentTimeMillis(), "other", 0));
        assertNotNull(Host.await(host, "remo", "Expulso lá."));
        // Once the notice has arrived, membership no longer finds remo.
        assertNull(GService.membership(remo));
        long ts = System.currentTimeMillis();
        // The first line of the invite text is the guild's name, and the click commands below are
        // built from it.
        GService.store().insertEvent(new GStore.Event(g.id, "invite", remo, "Zeta\nConvite para Zeta.", ts, "other", 0));
        assertEquals(List.of("/guild accept Zeta", "/guild deny Zeta"), Main.clicks(Host.await(host, "remo", "Convite para Zeta.")));
        // Stored after the invite, stamped before it: a server whose clock lags.
        GService.store().insertEvent(new GStore.Event(g.id, "notify", remo, "Relógio atrasado.", ts - 1, "other", 0));
        // The test expects this notice even though its stamp is older than the invite's stamp.
        assertNotNull(Host.await(host, "remo", "Relógio atrasado."));
    }

    @Test
    void guildsApiAnswersOtherMods() throws Exception {
        host.line("join apia");
        host.line("join avulso");
        UUID apia = Host.id(host, "apia"), avulso = Host.id(host, "avulso");
        host.line("apia /guild create Api API");
        String key = GuildsApi.guildKey(apia);
        // The guild key is the guild's id in string form.
        assertEquals(GService.store().guildByName("Api").id.toString(), key);
        assertEquals(new GuildsApi.Info("Api", "API", "Líder", "apia", "", "", 1), GuildsApi.of(apia));
        // A player with no guild gets null both for the key and for the info.
        assertNull(GuildsApi.guildKey(avulso));
        assertNull(GuildsApi.of(avulso));
        // A malformed key is passed in; the check below confirms its message never reached the
        // player.
        GuildsApi.announce("not-a-uuid", "ignorado");
        GuildsApi.announce(key, "Evento às 20h");
        // An announcement reaches guild members with "[Guilda] " in front of it.
        assertNotNull(Host.await(host, "apia", "[Guilda] Evento às 20h"));
        assertTrue(Host.player(host, "apia").messages.stream().noneMatch(m -> m.getString().contains("ignorado")));
    }
}
