/*
 * Runs guild operations for a game server. Player commands and screen actions first check
 * permissions and ranks against a membership read fresh from a GStore. Each then writes to the
 * store and records an event through emit. emit stores the event and also applies it locally. A
 * scheduled poller reads newer events every two seconds and applies those that other server ids
 * recorded, so caches are invalidated and messages are delivered on every server. Membership and
 * roster reads use two 30 second TTL maps, and chat-facing readers return stale or empty values
 * instead of blocking. start must run before any message can reach a player, and the store is
 * created lazily with a 15 second retry throttle.
 */
package com.galrano;

import com.galrano.api.GuildsApi;
import com.galrano.net.GPackets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Guild facade. Reads go to the store through a short TTL cache; writes go
 * to the store and then record a small event that other servers pick up by
 * polling the store.
 */
public final class GService {

    /**
     * Static-only holder, so it is never instantiated.
     */
    private GService() {
    }

    /**
     * Three daemon threads run the server-key check at start, background cache refreshes and API
     * announcements. Because they are daemons they do not keep the JVM alive.
     */
    static final ExecutorService IO = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "guilds-io");
        t.setDaemon(true);
        return t;
    });

    // ---------------- connection ----------------

    private static final ScheduledExecutorService POLLER = Executors.newSingleThreadScheduledExecutor(r -> {
        // scheduleWithFixedDelay waits for each run to finish before timing the next, so poll runs
        // on this single thread never overlap one another.
        Thread t = new Thread(r, "guilds-events");
        t.setDaemon(true);
        return t;
    });

    /**
     * Lifetime of both membership and roster entries. An entry loaded at t = 10000 expires at
     * 40000.
     */
    private static final long CACHE_MS = 30_000;
    /**
     * Minimum gap between store creation attempts in rawStore. Inside the gap, callers get an
     * exception at once instead of a new attempt.
     */
    private static final long RECONNECT_MS = 15_000;

    /**
     * m is null when the player has no guild, so a "no guild" answer is cached for 30s as well.
     * exp is an absolute epoch-millis deadline.
     */
    private record Cached(Model.Membership m, long exp) {
    }

    /**
     * Keyed by player UUID. The map is concurrent because the server thread, IO threads and the
     * poller all read and write it.
     */
    private static final Map<UUID, Cached> CACHE = new ConcurrentHashMap<>();

    /**
     * Bumped by invalidate and invalidateGuild before they drop entries, so a load or loadMembers
     * that read the store before the bump does not put its older result back.
     */
    private static final AtomicLong INVALIDATIONS = new AtomicLong();

    /**
     * Set in start. It is volatile so IO and poller threads see it. While it is null, tell and
     * tellInvite send nothing and onServerThread returns false.
     */
    private static volatile MinecraftServer server;
    /**
     * Created, returned and cleared under the class lock in rawStore and stop. poll reads it
     * without the lock to skip polling until some call has connected.
     */
    private static GStore store;
    /**
     * Time of the last creation attempt, whether or not it succeeded.
     */
    private static long lastConnectTry;
    /**
     * Class-load time: events stamped earlier are not replayed.
     */
    private static final long START_TS = System.currentTimeMillis();
    /**
     * Row id of the last event that poll has seen, and only poll advances it. Ids follow the order
     * the events were stored in, so an event stamped late or by a lagging clock is still fetched.
     */
    private static long lastEventId;
    /**
     * Limits poll to one warning per run of consecutive failures. It is cleared by the next
     * successful poll.
     */
    private static boolean pollWarned;

    static void start(MinecraftServer s) {
        server = s;
        // The key check uses rawStore because store() itself refuses to return unless
        // ServerKey.ok() already holds. The first poll starts two seconds after start, then runs
        // two seconds after each finished run.
        IO.execute(() -> ServerKey.start(hash -> rawStore().keyValid(hash, "guilds")));
        POLLER.scheduleWithFixedDelay(GService::poll, 2, 2, TimeUnit.SECONDS);
    }

    static synchronized void stop() {
        // Runs under the same lock as rawStore. The next store() call after this reconnects, still
        // subject to the retry throttle.
        if (store != null) store.close();
        store = null;
    }

    /** Checked accessor: requires guilds to be enabled and a valid server key. */
    static GStore store() {
        // Gate used by nearly every command. It throws a player-facing GuildException when guilds
        // are disabled or the server key is not valid.
        if (!GConfig.configEnabled())
            throw new Model.GuildException("As guildas estão desativadas neste servidor.");
        if (!ServerKey.ok())
            throw new Model.GuildException("Guildas indisponíveis neste servidor.");
        return rawStore();
    }

    /**
     * Synchronized, so at most one thread attempts creation at a time. For example, an attempt
     * fails at t = 0; a call at t = 10000 throws "try again" without connecting, and a call at t =
     * 16000 tries again.
     */
    private static synchronized GStore rawStore() {
        if (store != null) return store;
        if (!GConfig.configEnabled())
            throw new Model.GuildException("As guildas estão desativadas neste servidor.");
        long now = System.currentTimeMillis();
        if (now - lastConnectTry < RECONNECT_MS)
            throw new Model.GuildException("Guildas indisponíveis no momento. Tente de novo em instantes.");
        // Recorded before the attempt, so a failing or slow attempt still starts the 15 second
        // wait.
        lastConnectTry = now;
        try {
            // tryCreate can fail by throwing or by returning null. The throw is logged, and both
            // cases end in the exception below.
            store = GStore.tryCreate();
        } catch (Throwable t) {
            Guilds.LOGGER.warn("Guild store unavailable: {}", t.toString());
        }
        if (store == null)
            throw new Model.GuildException("Guildas indisponíveis: banco de dados não configurado ou fora do ar.");
        // Logged only on the call that connects, since later calls return early on the first
        // check.
        Guilds.LOGGER.info("Guild store: {}", store.describe());
        return store;
    }

    // ---------------- membership cache (hot path) ----------------

    static void invalidate(UUID player) {
        // The next membership() call for this player goes to the store.
        INVALIDATIONS.incrementAndGet();
        CACHE.remove(player);
    }

    static void invalidateGuild(UUID guildId) {
        // Drops every cached membership that belongs to this guild, plus its roster. Entries
        // holding null (non-members) stay cached. This is a linear scan over the whole cache.
        INVALIDATIONS.incrementAndGet();
        CACHE.entrySet().removeIf(e -> e.getValue().m() != null
                && e.getValue().m().guild().id.equals(guildId));
        MEMBERS.remove(guildId);
    }

    /**
     * Cached membership: served from the cache while the entry is fresh,
     * otherwise loaded from the store.
     */
    static Model.Membership membership(UUID player) {
        // A fresh entry is returned even when it holds null ("not in a guild"). An absent or
        // expired entry falls through to load, which can throw GuildException when the store is
        // unavailable.
        Cached c = CACHE.get(player);
        if (c != null && c.exp() > System.currentTimeMillis()) {
            return c.m();
        }
        return load(player);
    }

    /** Authoritative read: always hits the store. */
    static Model.Membership fresh(UUID player) {
        // load overwrites the entry anyway. Removing it first also keeps other threads from being
        // served the old value while this read runs.
        CACHE.remove(player);
        return load(player);
    }

    /**
     * Reads the member row, then its guild. A member whose guild no longer exists yields null, the
     * same as no membership.
     */
    private static Model.Membership load(UUID player) {
        long seen = INVALIDATIONS.get();
        GStore s = store();
        Model.Member m = s.member(player);
        Model.Membership r = null;
        if (m != null) {
            Model.Guild g = s.guildById(m.guildId());
            if (g != null) r = new Model.Membership(m, g);
        }
        // Every load fills the cache, so fresh(), require() and background refreshes all update
        // what membership() and chatMembership() later return, unless an invalidation ran while
        // it read: then the entry stays as the invalidation left it.
        Cached c = new Cached(r, System.currentTimeMillis() + CACHE_MS);
        CACHE.compute(player, (k, old) -> INVALIDATIONS.get() == seen ? c : old);
        return r;
    }

    private static boolean onServerThread() {
        MinecraftServer s = server;
        // False before start has set the server. chatMembership and chatMembers treat true as
        // "must not block".
        return s != null && s.method_18854();
    }

    private static void refreshQuietly(Runnable r) {
        // Errors are swallowed. A failed refresh leaves the expired entry in place, so the next
        // read schedules another refresh.
        IO.execute(() -> {
            try {
                r.run();
            } catch (Throwable ignored) {
            }
        });
    }

    /**
     * Non-blocking membership for chat formatting: a cache hit (fresh or
     * stale) returns instantly, and an expired entry is refreshed on the I/O
     * pool. A miss on the server thread loads in the background and returns
     * null for now; elsewhere it loads inline.
     */
    static Model.Membership chatMembership(UUID player) {
        Cached c = CACHE.get(player);
        long now = System.currentTimeMillis();
        if (c != null) {
            // serve the stale value and refresh it on I/O
            if (c.exp() < now) refreshQuietly(() -> load(player));
            return c.m();
        }
        // A miss on the server thread never waits for the store. The caller gets null until the
        // queued load fills the cache.
        if (onServerThread()) {
            refreshQuietly(() -> load(player));
            return null; // default for now; cached once the load finishes
        }
        // Off the server thread the load runs inline. Any failure, including guilds being
        // unavailable, becomes null, so chat formatting does not throw from here.
        try {
            return load(player);
        } catch (Throwable t) {
            return null;
        }
    }

    // ---------------- members-list cache ----------------

    private record CachedMembers(List<UUID> ids, long exp) {
    }

    /**
     * Player ids of each guild's roster, keyed by guild id. invalidateGuild clears an entry
     * together with the memberships.
     */
    private static final Map<UUID, CachedMembers> MEMBERS = new ConcurrentHashMap<>();

    /**
     * Cached guild roster for frequent readers — returns instantly; misses
     * load on I/O (or inline only off the game thread). In-game roster
     * changes invalidate explicitly; the 30s TTL catches external ones.
     */
    static List<UUID> chatMembers(UUID guildId) {
        // Same stale-while-refresh pattern as chatMembership, except that a miss on the server
        // thread or a failed inline load yields an empty list.
        CachedMembers c = MEMBERS.get(guildId);
        long now = System.currentTimeMillis();
        if (c != null) {
            if (c.exp() < now) refreshQuietly(() -> loadMembers(guildId));
            return c.ids();
        }
        if (onServerThread()) {
            refreshQuietly(() -> loadMembers(guildId));
            return List.of();
        }
        try {
            return loadMembers(guildId);
        } catch (Throwable t) {
            return List.of();
        }
    }

    /**
     * Goes through store(), so it throws when guilds are disabled or the key is not valid. The
     * list stored in the cache is the same instance returned to the caller.
     */
    private static List<UUID> loadMembers(UUID guildId) {
        long seen = INVALIDATIONS.get();
        List<UUID> ids = new ArrayList<>();
        for (Model.Member m : store().members(guildId)) ids.add(m.player());
        CachedMembers c = new CachedMembers(ids, System.currentTimeMillis() + CACHE_MS);
        MEMBERS.compute(guildId, (k, old) -> INVALIDATIONS.get() == seen ? c : old);
        return ids;
    }

    private static Model.Membership require(UUID player) {
        // Always reads the store, so permission and rank checks use the current role rather than
        // one cached for up to 30s.
        Model.Membership m = fresh(player);
        if (m == null) throw new Model.GuildException("Você não está em uma guilda.");
        return m;
    }

    /**
     * Role priorities must lie in 1..999, checked in checkPriority.
     */
    private static final int MIN_PRIORITY = 1;
    private static final int MAX_PRIORITY = 999;

    private static String clean(String raw, int max) {
        // collapse whitespace, drop formatting codes and control chars
        StringBuilder sb = new StringBuilder();
        boolean space = false;
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // Tab and newline are ISO control characters, so they are dropped here before the
            // whitespace test. "a\tb" becomes "ab", and only whitespace such as ' ' collapses.
            if (c == '§' || Character.isISOControl(c)) continue;
            if (Character.isWhitespace(c)) {
                space = true;
                continue;
            }
            // A pending space is written only before the next kept character and never at the
            // start. Together with the trailing space never being flushed, "  Hi   there  "
            // becomes "Hi there".
            if (space && !sb.isEmpty()) sb.append(' ');
            space = false;
            sb.append(c);
        }
        String t = sb.toString();
        // Trimming after the cut removes a space left at the end. "Hi there" with max 3 cuts to
        // "Hi " and returns "Hi".
        return t.length() > max ? t.substring(0, max).trim() : t;
    }

    // -------------------- commands --------------------
    // All public command methods throw GuildException with a player-friendly
    // message, and return the success message.

    public static String create(UUID player, String playerName, String name, String tag) {
        // The name allows 3 to 15 ASCII letters, digits or underscore. The tag, checked next,
        // allows 2 to 5 letters or digits and is stored in upper case, so "abc" becomes "ABC".
        if (!name.matches("[A-Za-z0-9_]{3,15}"))
            throw new Model.GuildException("Nome inválido: use 3 a 15 letras, números ou _.");
        if (!tag.matches("[A-Za-z0-9]{2,5}"))
            throw new Model.GuildException("Tag inválida: use 2 a 5 letras ou números.");
        tag = tag.toUpperCase(Locale.ROOT);
        // store() runs before fresh() so a disabled or unkeyed server gets its own message first.
        GStore s = store();
        // Fast pre-check; the member insert below still rejects a player
        // who already has a guild.
        if (fresh(player) != null) throw new Model.GuildException("Você já está em uma guilda.");

        // A new guild starts with only the default role. The leader's member row uses the role id
        // "leader" instead.
        Model.Guild g = new Model.Guild();
        g.id = UUID.randomUUID();
        g.name = name;
        g.tag = tag;
        g.leader = player;
        g.createdAt = System.currentTimeMillis();
        g.roles.add(Model.Role.defaultRole());

        // insertGuild reports which unique field collided. "tag" gives the tag message, and any
        // other non-null value gives the name message.
        String taken = s.insertGuild(g);
        if (taken != null)
            throw new Model.GuildException(taken.equals("tag") ? "Essa tag já está em uso." : "Esse nome já está em uso.");
        // The count is raised before the member row exists. If the insert fails, deleteGuild
        // removes the whole guild, count included.
        s.addMemberCount(g.id, 1, GConfig.maxMembers());
        if (!s.insertMember(new Model.Member(player, g.id, "leader", System.currentTimeMillis(), playerName))) {
            s.deleteGuild(g.id); // lost a race: the player already joined a guild
            throw new Model.GuildException("Você já está em uma guilda.");
        }
        // Replaces the null that the fresh() pre-check cached for this player.
        invalidate(player);
        emit("changed", g.id, player, "");
        return "Guilda [" + tag + "] " + name + " criada! Convide jogadores com /guild invite <nick>.";
    }

    public static String invite(UUID actor, String actorName, UUID target, String targetName) {
        Model.Membership me = require(actor);
        // The actor's membership comes from require(), so the permission reflects the current
        // stored role.
        if (!me.can(Model.Perm.INVITE))
            throw new Model.GuildException("Você não tem permissão para convidar.");
        if (target.equals(actor))
            throw new Model.GuildException("Você não pode convidar a si mesmo.");
        GStore s = store();
        if (s.member(target) != null)
            throw new Model.GuildException(targetName + " já está em uma guilda.");
        // Uses the member count from the actor's fresh snapshot. accept enforces the cap again
        // through addMemberCount when the invite is used.
        if (me.guild().memberCount >= GConfig.maxMembers())
            throw new Model.GuildException("A guilda está cheia (" + GConfig.maxMembers() + " membros).");
        // For example, 300 seconds gives an expiry of now + 300000 ms and the text "expira em 5
        // min". Integer division shows 90 seconds as 1 min and 59 seconds as 0 min.
        long exp = System.currentTimeMillis() + GConfig.inviteExpirySeconds() * 1000L;
        s.putInvite(new Model.Invite(me.guild().id, me.guild().name, me.guild().tag, target, actor, actorName, exp));
        // The event text is guild name, then NL, then the message. apply splits it at the first
        // newline to get the name for the accept/deny buttons.
        emit("invite", me.guild().id, target, me.guild().name + NL + actorName + " convidou você para a guilda [" + me.guild().tag + "] " + me.guild().name
                + " (expira em " + (GConfig.inviteExpirySeconds() / 60) + " min).");
        return "Convite enviado para " + targetName + ".";
    }

    public static String accept(UUID player, String playerName, String guildName) {
        GStore s = store();
        // fresh() rather than membership(), so a join made on another server within the last 30s
        // is seen.
        if (fresh(player) != null) throw new Model.GuildException("Você já está em uma guilda.");
        List<Model.Invite> list = s.invitesFor(player);
        Model.Invite chosen = null;
        for (Model.Invite i : list) {
            // With a name, the first case-insensitive match wins. Without one, the loop keeps the
            // last invite, which is used only when it is the sole invite.
            if (guildName == null || i.guildName().equalsIgnoreCase(guildName)) {
                chosen = i;
                if (guildName != null) break;
            }
        }
        if (chosen == null) {
            throw new Model.GuildException(list.isEmpty()
                    ? "Você não tem convites."
                    : "Nenhum convite dessa guilda. Veja /guild invites.");
        }
        // Runs after selection, so a null name with two or more invites is rejected even though
        // the loop picked one.
        if (guildName == null && list.size() > 1)
            throw new Model.GuildException("Você tem vários convites: use /guild accept <guilda>. Veja /guild invites.");
        Model.Guild g = s.guildById(chosen.guildId());
        // The invite points to a deleted guild. It is removed so it stops showing up.
        if (g == null) {
            s.deleteInvite(chosen.guildId(), player);
            throw new Model.GuildException("Essa guilda não existe mais.");
        }
        // The slot is reserved before the member row is written. false means adding one would pass
        // GConfig.maxMembers().
        if (!s.addMemberCount(g.id, 1, GConfig.maxMembers())) // cap check
            throw new Model.GuildException("A guilda está cheia.");
        if (!s.insertMember(new Model.Member(player, g.id, g.defaultRole().id(), System.currentTimeMillis(), playerName))) {
            // Gives back the slot reserved above. Decrements elsewhere also pass 0 as the third
            // argument.
            s.addMemberCount(g.id, -1, 0); // lost a race: player already has a guild
            throw new Model.GuildException("Você já está em uma guilda.");
        }
        // Joining one guild discards every other pending invite for this player.
        s.deleteInvitesFor(player);
        invalidate(player);
        emit("announce", g.id, player, playerName + " entrou na guilda.");
        return "Você entrou na guilda [" + g.tag + "] " + g.name + "!";
    }

    public static String deny(UUID player, String guildName) {
        GStore s = store();
        List<Model.Invite> list = s.invitesFor(player);
        if (list.isEmpty()) throw new Model.GuildException("Você não tem convites.");
        // With no name, the player must have exactly one invite, and that one is removed.
        if (guildName == null) {
            if (list.size() > 1)
                throw new Model.GuildException("Você tem vários convites: use /guild deny <guilda>.");
            s.deleteInvite(list.get(0).guildId(), player);
            return "Convite recusado.";
        }
        // Removes the first invite whose guild name matches case-insensitively.
        for (Model.Invite i : list) {
            if (i.guildName().equalsIgnoreCase(guildName)) {
                s.deleteInvite(i.guildId(), player);
                return "Convite recusado.";
            }
        }
        throw new Model.GuildException("Nenhum convite dessa guilda.");
    }

    public static String invites(UUID player) {
        List<Model.Invite> list = store().invitesFor(player);
        if (list.isEmpty()) return "Você não tem convites pendentes.";
        StringBuilder sb = new StringBuilder("Convites pendentes:");
        for (Model.Invite i : list)
            sb.append("\n - [").append(i.guildTag()).append("] ").append(i.guildName())
                    .append(" (de ").append(i.invitedByName()).append(")");
        sb.append("\nUse /guild accept <guilda> ou /guild deny <guilda>.");
        return sb.toString();
    }

    public static String leave(UUID player, String playerName) {
        Model.Membership me = require(player);
        // The leader is refused because the guild would be left without a leader.
        if (me.leader())
            throw new Model.GuildException("O líder não pode sair: passe a liderança (/guild transfer) ou dissolva (/guild disband).");
        GStore s = store();
        // The member row is deleted before the count is lowered.
        s.deleteMember(player);
        s.addMemberCount(me.guild().id, -1, 0);
        invalidate(player);
        emit("announce", me.guild().id, player, playerName + " saiu da guilda.");
        return "Você saiu da guilda [" + me.guild().tag + "] " + me.guild().name + ".";
    }

    public static String kick(UUID actor, UUID target, String targetName) {
        Model.Membership me = require(actor);
        if (!me.can(Model.Perm.KICK))
            throw new Model.GuildException("Você não tem permissão para expulsar.");
        if (target.equals(actor)) throw new Model.GuildException("Use /guild leave para sair.");
        GStore s = store();
        // The target's membership comes straight from the store rather than the cache.
        Model.Member tm = s.member(target);
        if (tm == null || !tm.guildId().equals(me.guild().id))
            throw new Model.GuildException(targetName + " não é da sua guilda.");
        Model.Membership them = new Model.Membership(tm, me.guild());
        // The target must rank strictly below the actor. Equal rank is refused, and the leader can
        // never be kicked.
        if (them.leader() || them.rank() >= me.rank())
            throw new Model.GuildException("Você só pode expulsar quem tem cargo abaixo do seu.");
        s.deleteMember(target);
        s.addMemberCount(me.guild().id, -1, 0);
        invalidate(target);
        // notify reaches the kicked player on whichever server they are online and drops their
        // cached membership there.
        emit("notify", me.guild().id, target, "Você foi expulso da guilda [" + me.guild().tag + "] " + me.guild().name + ".");
        // announce reads the roster after the delete, so the kicked player is not among the
        // recipients.
        emit("announce", me.guild().id, target, targetName + " foi expulso da guilda.");
        return targetName + " foi expulso.";
    }

    public static String disband(UUID actor) {
        Model.Membership me = require(actor);
        if (!me.leader()) throw new Model.GuildException("Só o líder pode dissolver a guilda.");
        GStore s = store();
        // The roster is read before deleteGuild so the same list can still be used afterwards for
        // invalidation.
        List<Model.Member> all = s.members(me.guild().id);
        for (Model.Member m : all)
            emit("notify", me.guild().id, m.player(), "A guilda [" + me.guild().tag + "] " + me.guild().name + " foi dissolvida.");
        s.deleteGuild(me.guild().id);
        for (Model.Member m : all) invalidate(m.player());
        // A null player makes apply do only invalidateGuild, on this server and, through poll, on
        // the others.
        emit("changed", me.guild().id, null, "");
        return "Guilda dissolvida.";
    }

    /**
     * Admin path that skips membership and leader checks and finds the guild by name. The steps
     * otherwise match disband.
     */
    public static String adminDisband(String guildName) {
        GStore s = store();
        Model.Guild g = s.guildByName(guildName);
        if (g == null) throw new Model.GuildException("Guilda não encontrada.");
        List<Model.Member> all = s.members(g.id);
        for (Model.Member m : all)
            emit("notify", g.id, m.player(), "A guilda [" + g.tag + "] " + g.name + " foi dissolvida por um administrador.");
        s.deleteGuild(g.id);
        for (Model.Member m : all) invalidate(m.player());
        emit("changed", g.id, null, "");
        return "Guilda " + g.name + " dissolvida.";
    }

    public static String transfer(UUID actor, UUID target, String targetName) {
        Model.Membership me = require(actor);
        if (!me.leader()) throw new Model.GuildException("Só o líder pode passar a liderança.");
        if (target.equals(actor)) throw new Model.GuildException("Você já é o líder.");
        GStore s = store();
        Model.Member tm = s.member(target);
        if (tm == null || !tm.guildId().equals(me.guild().id))
            throw new Model.GuildException(targetName + " não é da sua guilda.");
        // The guild's leader field and both members' roles change. The old leader drops to the
        // guild's default role.
        s.setLeader(me.guild().id, target);
        s.setMemberRole(target, "leader");
        s.setMemberRole(actor, me.guild().defaultRole().id());
        // Invalidates the whole guild, since two members' roles and the leader field changed.
        invalidateGuild(me.guild().id);
        emit("announce", me.guild().id, target, targetName + " é o novo líder da guilda.");
        return "Liderança passada para " + targetName + ".";
    }

    public static String setMotd(UUID actor, String text) {
        Model.Membership me = require(actor);
        if (!me.can(Model.Perm.EDIT_INFO))
            throw new Model.GuildException("Você não tem permissão para editar a guilda.");
        // The text is cleaned and cut to the configured MOTD length before it is stored.
        store().setInfo(me.guild().id, "motd", clean(text, GConfig.motdMax()));
        invalidateGuild(me.guild().id);
        emit("changed", me.guild().id, null, "");
        return "Mensagem do dia atualizada.";
    }

    public static String setDescription(UUID actor, String text) {
        Model.Membership me = require(actor);
        if (!me.can(Model.Perm.EDIT_INFO))
            throw new Model.GuildException("Você não tem permissão para editar a guilda.");
        // Same flow as setMotd, with the description length limit.
        store().setInfo(me.guild().id, "description", clean(text, GConfig.descriptionMax()));
        invalidateGuild(me.guild().id);
        emit("changed", me.guild().id, null, "");
        return "Descrição atualizada.";
    }

    // -------------------- roles --------------------

    static Model.Role findRole(Model.Guild g, String key) {
        // Matches either the role id or its name, case-insensitively, and returns the first match
        // in list order.
        for (Model.Role r : g.roles)
            if (r.id().equalsIgnoreCase(key) || r.name().equalsIgnoreCase(key))
                return r;
        return null;
    }

    private static Model.Role needRole(Model.Guild g, String key) {
        Model.Role r = findRole(g, key);
        if (r == null) throw new Model.GuildException("Cargo não encontrado: " + key);
        return r;
    }

    private static String cleanRoleName(String name) {
        name = name.trim();
        // Trimmed first. The first character must be a letter, digit, _ or -, followed by up to 15
        // more that may include spaces, giving 1 to 16 characters. An empty or blank name is
        // rejected.
        if (!name.matches("[\\p{L}\\p{N}_-][\\p{L}\\p{N}_ -]{0,15}"))
            throw new Model.GuildException("Nome de cargo inválido: use até 16 letras, números, espaço, _ ou -.");
        return name;
    }

    /** Permissions this actor may grant: only ones they hold themselves. */
    private static Set<Model.Perm> grantable(Model.Membership me) {
        // Returns every permission the actor currently holds, whatever role grants it.
        Set<Model.Perm> out = EnumSet.noneOf(Model.Perm.class);
        for (Model.Perm p : Model.Perm.values()) if (me.can(p)) out.add(p);
        return out;
    }

    private static void checkPriority(Model.Membership me, int priority) {
        if (priority < MIN_PRIORITY || priority > MAX_PRIORITY)
            throw new Model.GuildException("A prioridade vai de " + MIN_PRIORITY + " a " + MAX_PRIORITY + ".");
        // The priority must be strictly below the actor's own rank. With rank 50, 49 is accepted
        // and 50 is rejected.
        if (priority >= me.rank())
            throw new Model.GuildException("Você só pode usar prioridade abaixo do seu próprio cargo ("
                    + (me.leader() ? MAX_PRIORITY : me.rank()) + ").");
    }

    public static String roleCreate(UUID actor, String name, int priority, Set<Model.Perm> perms) {
        Model.Membership me = require(actor);
        if (!me.can(Model.Perm.MANAGE_ROLES))
            throw new Model.GuildException("Você não tem permissão para gerenciar cargos.");
        name = cleanRoleName(name);
        checkPriority(me, priority);
        // Every requested permission must be one the actor holds. An empty set always passes.
        if (!grantable(me).containsAll(perms))
            throw new Model.GuildException("Você só pode conceder permissões que você mesmo tem.");
        if (findRole(me.guild(), name) != null)
            throw new Model.GuildException("Já existe um cargo com esse nome.");
        // The limit counts every role in the guild, the default role included.
        if (me.guild().roles.size() >= 15)
            throw new Model.GuildException("Limite de 15 cargos por guilda.");
        // The id is the first 8 characters of a random UUID. EnumSet.copyOf throws on an empty
        // collection, hence the noneOf branch.
        Model.Role r = new Model.Role(UUID.randomUUID().toString().substring(0, 8),
                name, priority, perms.isEmpty() ? EnumSet.noneOf(Model.Perm.class) : EnumSet.copyOf(perms));
        // false from addRole is reported as a duplicate name, which covers a role added elsewhere
        // after the findRole check.
        if (!store().addRole(me.guild().id, r))
            throw new Model.GuildException("Já existe um cargo com esse nome.");
        invalidateGuild(me.guild().id);
        emit("changed", me.guild().id, null, "");
        return "Cargo " + name + " criado (prioridade " + priority + ").";
    }

    public static String roleEdit(UUID actor, String roleKey, String newName, Integer priority, Set<Model.Perm> newPerms) {
        Model.Membership me = require(actor);
        if (!me.can(Model.Perm.MANAGE_ROLES))
            throw new Model.GuildException("Você não tem permissão para gerenciar cargos.");
        Model.Role old = needRole(me.guild(), roleKey);
        // Compares the role's current priority, so a manager cannot edit a role at or above their
        // own rank.
        if (old.priority() >= me.rank())
            throw new Model.GuildException("Você só pode editar cargos abaixo do seu.");
        // null keeps the old name. A rename that only changes letter case skips the duplicate
        // check.
        String name = newName == null ? old.name() : cleanRoleName(newName);
        if (!name.equalsIgnoreCase(old.name()) && findRole(me.guild(), name) != null)
            throw new Model.GuildException("Já existe um cargo com esse nome.");
        int prio = priority == null ? old.priority() : priority;
        // The role with id "member" keeps its priority whatever was asked. Any other role has a
        // new priority range-checked.
        if (old.id().equals("member")) prio = old.priority(); // the default role keeps its priority
        else if (priority != null) checkPriority(me, prio);
        Set<Model.Perm> perms = newPerms == null ? old.perms() : newPerms;
        // a manager may only ADD perms they hold; keeping ones they can't is allowed
        Set<Model.Perm> added = EnumSet.noneOf(Model.Perm.class);
        // Only permissions missing from the old role count as added. Old {KICK, INVITE} edited to
        // {INVITE, MANAGE_ROLES} gives added = {MANAGE_ROLES}, and dropping KICK needs no check.
        for (Model.Perm p : perms) if (!old.perms().contains(p)) added.add(p);
        if (!grantable(me).containsAll(added))
            throw new Model.GuildException("Você só pode conceder permissões que você mesmo tem.");
        store().updateRole(me.guild().id, new Model.Role(old.id(), name, prio,
                perms.isEmpty() ? EnumSet.noneOf(Model.Perm.class) : EnumSet.copyOf(perms)));
        invalidateGuild(me.guild().id);
        emit("changed", me.guild().id, null, "");
        return "Cargo " + name + " atualizado.";
    }

    public static String roleDelete(UUID actor, String roleKey) {
        Model.Membership me = require(actor);
        if (!me.can(Model.Perm.MANAGE_ROLES))
            throw new Model.GuildException("Você não tem permissão para gerenciar cargos.");
        Model.Role r = needRole(me.guild(), roleKey);
        // The default role has id "member" and cannot be deleted.
        if (r.id().equals("member")) throw new Model.GuildException("O cargo padrão não pode ser apagado.");
        if (r.priority() >= me.rank()) throw new Model.GuildException("Você só pode apagar cargos abaixo do seu.");
        // The third argument is "member", the role the success message says affected members fall
        // back to.
        store().deleteRole(me.guild().id, r.id(), "member");
        invalidateGuild(me.guild().id);
        emit("changed", me.guild().id, null, "");
        return "Cargo " + r.name() + " apagado; quem o tinha voltou para " + me.guild().defaultRole().name() + ".";
    }

    public static String setRole(UUID actor, UUID target, String targetName, String roleKey) {
        Model.Membership me = require(actor);
        if (!me.can(Model.Perm.ASSIGN_ROLES))
            throw new Model.GuildException("Você não tem permissão para mudar cargos.");
        // An actor cannot change their own role, which keeps them from raising themselves.
        if (target.equals(actor)) throw new Model.GuildException("Você não pode mudar o próprio cargo.");
        GStore s = store();
        Model.Member tm = s.member(target);
        if (tm == null || !tm.guildId().equals(me.guild().id))
            throw new Model.GuildException(targetName + " não é da sua guilda.");
        Model.Membership them = new Model.Membership(tm, me.guild());
        // The target must rank strictly below the actor, and the leader's role is never changed
        // here.
        if (them.leader() || them.rank() >= me.rank())
            throw new Model.GuildException("Você só pode mudar o cargo de quem está abaixo de você.");
        Model.Role r = needRole(me.guild(), roleKey);
        // The new role must also sit strictly below the actor's rank.
        if (r.priority() >= me.rank())
            throw new Model.GuildException("Você só pode dar cargos abaixo do seu.");
        s.setMemberRole(target, r.id());
        invalidate(target);
        emit("notify", me.guild().id, target, "Seu cargo na guilda [" + me.guild().tag + "] agora é " + r.name() + ".");
        emit("changed", me.guild().id, target, "");
        return targetName + " agora é " + r.name() + ".";
    }

    public static String roles(UUID viewer) {
        Model.Membership me = require(viewer);
        List<Model.Role> list = new ArrayList<>(me.guild().roles);
        // Listed by priority, highest first. The leader line is fixed because the leader is not
        // one of the guild's roles.
        list.sort(Comparator.comparingInt(Model.Role::priority).reversed());
        StringBuilder sb = new StringBuilder("Cargos de [" + me.guild().tag + "] " + me.guild().name + ":");
        sb.append("\n - Líder (todas as permissões)");
        for (Model.Role r : list)
            sb.append("\n - ").append(r.name()).append(" (prioridade ").append(r.priority()).append(")")
                    .append(r.perms().isEmpty() ? "" : ": " + r.perms());
        return sb.toString();
    }

    // -------------------- info (formatted chat) --------------------

    static int permMask(Model.Membership m) {
        // Bit i is set for the permission with ordinal i. Holding ordinals 0 and 2 gives 0b101 =
        // 5. The int has room for 32 permissions.
        int mask = 0;
        for (Model.Perm p : Model.Perm.values())
            if (m.can(p)) mask |= 1 << p.ordinal();
        return mask;
    }

    public static String info(UUID viewer, String guildName) {
        GStore s = store();
        Model.Guild g;
        // Without a name, the viewer's own guild is read fresh. With a name, that guild is looked
        // up in the store.
        if (guildName == null) {
            Model.Membership me = fresh(viewer);
            if (me == null)
                throw new Model.GuildException("Você não está em uma guilda. Use /guild info <nome> ou /guild list.");
            g = me.guild();
        } else {
            g = s.guildByName(guildName);
            if (g == null) throw new Model.GuildException("Guilda não encontrada.");
        }
        List<Model.Member> ms = new ArrayList<>(s.members(g.id));
        // Members are sorted by rank, highest first, then by name ignoring case.
        ms.sort(Comparator.comparingInt((Model.Member m) -> new Model.Membership(m, g).rank()).reversed()
                .thenComparing(Model.Member::name, String.CASE_INSENSITIVE_ORDER));
        StringBuilder sb = new StringBuilder("=== [").append(g.tag).append("] ").append(g.name).append(" ===");
        sb.append("\nMembros: ").append(g.memberCount).append("/").append(GConfig.maxMembers());
        if (!g.description.isEmpty()) sb.append("\n").append(g.description);
        if (!g.motd.isEmpty()) sb.append("\nMOTD: ").append(g.motd);
        sb.append("\n");
        for (int i = 0; i < ms.size(); i++) {
            Model.Member m = ms.get(i);
            Model.Membership mm = new Model.Membership(m, g);
            if (i > 0) sb.append(", ");
            sb.append(m.name()).append(" (").append(mm.roleName()).append(")");
        }
        return sb.toString();
    }

    public static String list() {
        // At most 10 guilds, in the order topGuilds returns them.
        List<Model.Guild> top = store().topGuilds(10);
        if (top.isEmpty()) return "Ainda não há guildas.";
        StringBuilder sb = new StringBuilder("Maiores guildas:");
        for (Model.Guild g : top)
            sb.append("\n - [").append(g.tag).append("] ").append(g.name).append(" — ").append(g.memberCount).append(" membros");
        return sb.toString();
    }

    public static UUID resolveRemote(String name) {
        // Looks up the player's UUID by name in the store, so it also works for players who are
        // offline.
        UUID id = store().uuidByName(name);
        if (id == null) throw new Model.GuildException("Jogador desconhecido: " + name);
        return id;
    }

    // -------------------- push-model support --------------------

    /** Runs on join: refresh the player's name, then notify them. */
    static void onJoin(UUID player, String name) {
        try {
            Model.Membership m = fresh(player);
            // The stored name is updated when the player joins under a different name.
            if (m != null && !m.member().name().equals(name)) store().renameMember(player, name);
            // Fills the roster cache now so chatMembers does not miss on the server thread later.
            if (m != null) loadMembers(m.guild().id); // warm the roster cache
            List<Model.Invite> inv = store().invitesFor(player);
            if (m != null) {
                tell(player, "Guilda [" + m.guild().tag + "] " + m.guild().name
                        + (m.guild().motd.isEmpty() ? "" : " — " + m.guild().motd), class_124.field_1080);
            } else if (!inv.isEmpty()) {
                tell(player, "Você tem " + inv.size() + " convite(s) de guilda. Use /guild invites.", class_124.field_1054);
            }
        } catch (Model.GuildException ignored) {
            // guilds unavailable: nothing to show
        } catch (Throwable t) {
            Guilds.LOGGER.warn("join hook failed: {}", t.toString());
        }
    }

    private static void emit(String type, UUID guildId, UUID player, String text) {
        // Stamped with the current time and this server's id. poll uses the id to skip events this
        // server has already applied.
        GStore.Event e = new GStore.Event(guildId, type, player, text, System.currentTimeMillis(), GConfig.serverId(), 0);
        try {
            store().insertEvent(e);
        } catch (Throwable t) {
            Guilds.LOGGER.warn("could not record guild event: {}", t.toString());
        }
        // Runs even when the insert failed, so this server still updates its caches and messages
        // its players. It runs on the calling thread.
        apply(e);
    }

    private static void apply(GStore.Event e) {
        switch (e.type()) {
            case "changed" -> {
                // A null player invalidates only the guild-wide caches.
                invalidateGuild(e.guildId());
                if (e.player() != null) invalidate(e.player());
            }
            case "notify" -> {
                if (e.player() != null) invalidate(e.player());
                // The player's cache is dropped before the message is queued. tell does nothing
                // for players not online on this server.
                if (e.player() != null) tell(e.player(), e.text(), class_124.field_1054);
            }
            case "invite" -> {
                if (e.player() != null) invalidate(e.player());
                // nl > 0 requires a non-empty guild name before the newline. A text without a
                // newline sends no invite message.
                int nl = e.text().indexOf('\n');
                if (e.player() != null && nl > 0)
                    tellInvite(e.player(), e.text().substring(0, nl), e.text().substring(nl + 1));
            }
            case "announce" -> {
                invalidateGuild(e.guildId());
                if (e.player() != null) invalidate(e.player());
                try {
                    // The roster is read from the store on the thread that applies the event.
                    // Errors are swallowed, so a failure here sends nothing.
                    for (Model.Member m : store().members(e.guildId()))
                        tell(m.player(), "[Guilda] " + e.text(), class_124.field_1075);
                } catch (Throwable ignored) {
                }
            }
            default -> {
            }
        }
    }

    private static void poll() {
        try {
            // Does nothing until some call has created the store. store() can still throw when
            // guilds are disabled or the key is not valid.
            if (store == null) return;
            List<GStore.Event> list = store().eventsAfter(lastEventId, START_TS);
            for (GStore.Event e : list) {
                // The mark only moves forward, whatever order the events arrive in.
                lastEventId = Math.max(lastEventId, e.id());
                // Events from this server were already applied by emit, so they are skipped here.
                if (!e.server().equals(GConfig.serverId())) apply(e);
            }
            pollWarned = false;
        } catch (Throwable t) {
            if (!pollWarned) {
                pollWarned = true;
                Guilds.LOGGER.warn("guild event poll failed: {}", t.toString());
            }
        }
    }

    /** Send a message to an online player on the server thread. Safe anywhere. */
    static void tell(UUID player, String text, class_124 color) {
        MinecraftServer s = server;
        if (s == null) return;
        s.execute(() -> {
            class_3222 p = s.method_3760().method_14602(player);
            if (p != null) p.method_43496(class_2561.method_43470(text).method_27692(color));
        });
    }

    /** Send an invite line with one-click [Aceitar] / [Recusar] buttons. */
    static void tellInvite(UUID player, String guildName, String text) {
        MinecraftServer s = server;
        if (s == null) return;
        s.execute(() -> {
            class_3222 p = s.method_3760().method_14602(player);
            if (p == null) return;
            class_2561 accept = class_2561.method_43470("[Aceitar]").method_27694(st -> st
                    .method_10977(class_124.field_1060).method_10982(true)
                    .method_10958(new class_2558(class_2558.class_2559.field_11750, "/guild accept " + guildName))
                    .method_10949(new class_2568(class_2568.class_5247.field_24342,
                            class_2561.method_43470("Entrar na guilda " + guildName))));
            class_2561 deny = class_2561.method_43470("[Recusar]").method_27694(st -> st
                    .method_10977(class_124.field_1061).method_10982(true)
                    .method_10958(new class_2558(class_2558.class_2559.field_11750, "/guild deny " + guildName))
                    .method_10949(new class_2568(class_2568.class_5247.field_24342,
                            class_2561.method_43470("Recusar o convite"))));
            p.method_43496(class_2561.method_43470(text).method_27692(class_124.field_1054)
                    .method_10852(class_2561.method_43470(" ")).method_10852(accept)
                    .method_10852(class_2561.method_43470(" ")).method_10852(deny));
        });
    }

    /**
     * Inverse of permMask. Bits above the last permission's ordinal are ignored, so 5 gives back
     * ordinals 0 and 2.
     */
    static Set<Model.Perm> maskToPerms(int mask) {
        Set<Model.Perm> out = EnumSet.noneOf(Model.Perm.class);
        for (Model.Perm p : Model.Perm.values())
            if (((mask >> p.ordinal()) & 1) != 0) out.add(p);
        return out;
    }

    /**
     * Separator between guild name and message in invite event text. apply splits on the same
     * character.
     */
    private static final String NL = "\n";

    /**
     * A malformed id from a screen action becomes a player-facing error instead of
     * IllegalArgumentException.
     */
    private static UUID uuidArg(String s) {
        try {
            return UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            throw new Model.GuildException("Pedido inválido.");
        }
    }

    /** Full snapshot for the management screen. */
    public static GPackets.GuildSnapshot snapshot(UUID viewer, int seq, boolean ok, String message) {
        GStore s = store();
        Model.Membership me = fresh(viewer);
        if (me == null) {
            List<GPackets.InviteInfo> inv = new ArrayList<>();
            for (Model.Invite i : s.invitesFor(viewer))
                inv.add(new GPackets.InviteInfo(i.guildName(), i.guildTag(), i.invitedByName(), i.expiresAt()));
            List<GPackets.GuildInfo> browse = new ArrayList<>();
            for (Model.Guild g : s.topGuilds(30))
                browse.add(new GPackets.GuildInfo(g.name, g.tag, g.memberCount));
            return new GPackets.GuildSnapshot(seq, ok, message, false, "", "", "", "", "", 0, GConfig.maxMembers(),
                    "", 0, 0, false, List.of(), List.of(), inv, browse);
        }
        Model.Guild g = me.guild();
        List<Model.Member> ms = new ArrayList<>(s.members(g.id));
        ms.sort(Comparator.comparingInt((Model.Member m) -> new Model.Membership(m, g).rank()).reversed()
                .thenComparing(Model.Member::name, String.CASE_INSENSITIVE_ORDER));
        Map<String, Integer> perRole = new HashMap<>();
        String leaderName = "";
        List<GPackets.MemberInfo> members = new ArrayList<>();
        for (Model.Member m : ms) {
            Model.Membership mm = new Model.Membership(m, g);
            // Counts members by role id. The leader's id "leader" matches no role, so the leader
            // is not counted under any listed role.
            perRole.merge(m.roleId(), 1, Integer::sum);
            if (mm.leader()) leaderName = m.name();
            members.add(new GPackets.MemberInfo(m.player(), m.name(), m.roleId(), mm.roleName(),
                    mm.rank(), m.player().equals(viewer), mm.leader()));
        }
        List<Model.Role> sorted = new ArrayList<>(g.roles);
        sorted.sort(Comparator.comparingInt(Model.Role::priority).reversed());
        List<GPackets.RoleInfo> roles = new ArrayList<>();
        for (Model.Role r : sorted) {
            int mask = 0;
            // Same bit layout as permMask.
            for (Model.Perm p : r.perms()) mask |= 1 << p.ordinal();
            roles.add(new GPackets.RoleInfo(r.id(), r.name(), r.priority(), mask, perRole.getOrDefault(r.id(), 0)));
        }
        return new GPackets.GuildSnapshot(seq, ok, message, true, g.name, g.tag, g.description, g.motd,
                leaderName, g.memberCount, GConfig.maxMembers(), me.roleName(),
                me.leader() ? 1000 : me.rank(), permMask(me), me.leader(),
                roles, members, List.of(), List.of());
    }

    public static GPackets.GuildSnapshot emptySnapshot(int seq, String message) {
        // Same shape as the no-guild snapshot, with ok false and empty invite and browse lists.
        return new GPackets.GuildSnapshot(seq, false, message, false, "", "", "", "", "", 0, GConfig.maxMembers(),
                "", 0, 0, false, List.of(), List.of(), List.of(), List.of());
    }

    /** Stored name of a member, or "?" if unknown. */
    private static String memberName(UUID id) {
        // Used only for the display name in messages, so an unknown id still yields a name, "?".
        Model.Member m = store().member(id);
        return m == null ? "?" : m.name();
    }

    /** Execute one screen action. */
    public static String act(UUID player, String playerName, String type, String a, String b,
                             int n, int mask, UUID inviteTarget) {
        // An empty a means "no guild named" for accept and deny. kick, transfer and setrole parse
        // a as a player UUID. For role_edit, a blank b keeps the name, n <= 0 keeps the priority,
        // and mask always replaces the permission set.
        return switch (type) {
            case "create" -> create(player, playerName, a, b);
            case "accept" -> accept(player, playerName, a.isEmpty() ? null : a);
            case "deny" -> deny(player, a.isEmpty() ? null : a);
            case "leave" -> leave(player, playerName);
            case "disband" -> disband(player);
            case "kick" -> { UUID t = uuidArg(a); yield kick(player, t, memberName(t)); }
            case "transfer" -> { UUID t = uuidArg(a); yield transfer(player, t, memberName(t)); }
            case "setrole" -> { UUID t = uuidArg(a); yield setRole(player, t, memberName(t), b); }
            case "invite" -> {
                // use the given target, otherwise look the name up in the store
                UUID t = inviteTarget != null ? inviteTarget : resolveRemote(a);
                yield invite(player, playerName, t, a);
            }
            case "motd" -> setMotd(player, a);
            case "desc" -> setDescription(player, a);
            case "role_create" -> roleCreate(player, a, n, maskToPerms(mask));
            case "role_edit" -> roleEdit(player, a, b.isBlank() ? null : b, n > 0 ? n : null, maskToPerms(mask));
            case "role_delete" -> roleDelete(player, a);
            // Any other action type is rejected with a player-facing error.
            default -> throw new Model.GuildException("A\u00e7\u00e3o desconhecida.");
        };
    }

    // -------------------- API hooks --------------------

    public static String apiGuildKey(UUID player) {
        // Non-blocking lookup. null means no guild, or that a server-thread miss is still loading.
        Model.Membership m = chatMembership(player);
        return m == null ? null : m.guild().id.toString();
    }

    public static void apiAnnounce(String guildKey, String text) {
        UUID id;
        try {
            // A key that does not parse as a UUID is ignored without an error.
            id = UUID.fromString(guildKey);
        } catch (IllegalArgumentException e) {
            return;
        }
        // Store I/O and event recording run on the IO pool, so the caller returns at once.
        // Failures are only logged.
        IO.execute(() -> {
            try {
                emit("announce", id, null, text);
            } catch (Throwable t) {
                Guilds.LOGGER.warn("guild announce failed: {}", t.toString());
            }
        });
    }

    public static GuildsApi.Info apiInfo(UUID player) {
        // Cached read, so the result can be up to 30s old. A null membership gives null.
        Model.Membership me = membership(player);
        if (me == null) return null;
        Model.Guild g = me.guild();
        String leader = "";
        // The leader's name comes from a roster scan. It stays "" when the leader id matches no
        // member row.
        for (Model.Member m : store().members(g.id))
            if (m.player().equals(g.leader)) leader = m.name();
        return new GuildsApi.Info(g.name, g.tag, me.roleName(), leader, g.motd, g.description, g.memberCount);
    }
}
