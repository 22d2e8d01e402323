/*
 * The guild management screen's packets: its two requests, open and action, and the snapshot that
 * answers each, written to and read from bytes on the mod's channels. The receivers run GService on
 * the server thread and send the snapshot back.
 */
package com.galrano.net;

import com.galrano.GService;
import com.galrano.Model;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The client sends an Open or an Action on its channel, and the server answers each with one
 * GuildSnapshot on SNAPSHOT. The snapshot carries the request's seq, so the screen can match an
 * answer to its request. Every read must consume the same fields, in the same order and encoding,
 * as the matching write produced.
 */
public final class GPackets {
    private GPackets() {}

    public static final class_2960 OPEN = new class_2960("guilds", "open");
    public static final class_2960 ACTION = new class_2960("guilds", "action");
    public static final class_2960 SNAPSHOT = new class_2960("guilds", "snapshot");

    /**
     * Carries only the sequence number; opening the screen performs no action.
     */
    public record Open(int seq) {
        public void write(class_2540 buf) {
            buf.method_10804(seq);
        }

        public static Open read(class_2540 buf) {
            return new Open(buf.method_10816());
        }
    }

    /** One screen action; see GService.act for what type, a, b, n and mask mean. */
    public record Action(int seq, String type, String a, String b, int n, int mask) {
        public void write(class_2540 buf) {
            buf.method_10804(seq).method_10814(type).method_10814(a).method_10814(b).method_10804(n).method_10804(mask);
        }

        public static Action read(class_2540 buf) {
            return new Action(buf.method_10816(), buf.method_19772(), buf.method_19772(), buf.method_19772(),
                    buf.method_10816(), buf.method_10816());
        }
    }

    /**
     * perms is a bit mask keyed by Model.Perm ordinals, and members is a count.
     */
    public record RoleInfo(String id, String name, int priority, int perms, int members) {}

    public record MemberInfo(UUID id, String name, String roleId, String roleName, int rank, boolean self, boolean leader) {}

    public record InviteInfo(String guildName, String guildTag, String invitedBy, long expiresAt) {}

    public record GuildInfo(String name, String tag, int members) {}

    /**
     * ok and message report the action that preceded the snapshot. The four lists follow the
     * scalar fields on the wire.
     */
    public record GuildSnapshot(int seq, boolean ok, String message, boolean inGuild, String name, String tag,
                                String description, String motd, String leader, int memberCount, int maxMembers,
                                String myRole, int myRank, int myPerms, boolean leaderSelf, List<RoleInfo> roles,
                                List<MemberInfo> members, List<InviteInfo> invites, List<GuildInfo> browse) {
        /**
         * The order is seq, ok, message, inGuild, then the guild's scalars, then the roles,
         * members, invites and browse lists, each prefixed by its count. Changing this order means
         * changing read as well.
         */
        public void write(class_2540 buf) {
            buf.method_10804(seq).writeBoolean(ok);
            buf.method_10814(message).writeBoolean(inGuild);
            buf.method_10814(name).method_10814(tag).method_10814(description).method_10814(motd).method_10814(leader)
                    .method_10804(memberCount).method_10804(maxMembers).method_10814(myRole).method_10804(myRank)
                    .method_10804(myPerms).writeBoolean(leaderSelf);
            list(buf, roles, (r, b) -> b.method_10814(r.id()).method_10814(r.name()).method_10804(r.priority())
                    .method_10804(r.perms()).method_10804(r.members()));
            list(buf, members, (m, b) -> b.method_10797(m.id()).method_10814(m.name()).method_10814(m.roleId())
                    .method_10814(m.roleName()).method_10804(m.rank()).writeBoolean(m.self()).writeBoolean(m.leader()));
            list(buf, invites, (i, b) -> b.method_10814(i.guildName()).method_10814(i.guildTag())
                    .method_10814(i.invitedBy()).writeLong(i.expiresAt()));
            list(buf, browse, (g, b) -> b.method_10814(g.name()).method_10814(g.tag()).method_10804(g.members()));
        }

        // Arguments are evaluated left to right, the order write used.
        public static GuildSnapshot read(class_2540 buf) {
            return new GuildSnapshot(buf.method_10816(), buf.readBoolean(), buf.method_19772(), buf.readBoolean(),
                    buf.method_19772(), buf.method_19772(), buf.method_19772(), buf.method_19772(), buf.method_19772(),
                    buf.method_10816(), buf.method_10816(), buf.method_19772(), buf.method_10816(), buf.method_10816(),
                    buf.readBoolean(),
                    list(buf, b -> new RoleInfo(b.method_19772(), b.method_19772(), b.method_10816(), b.method_10816(), b.method_10816())),
                    list(buf, b -> new MemberInfo(b.method_10790(), b.method_19772(), b.method_19772(), b.method_19772(),
                            b.method_10816(), b.readBoolean(), b.readBoolean())),
                    list(buf, b -> new InviteInfo(b.method_19772(), b.method_19772(), b.method_19772(), b.readLong())),
                    list(buf, b -> new GuildInfo(b.method_19772(), b.method_19772(), b.method_10816())));
        }
    }

    /**
     * Writes the count, then each item through item, so an empty list is just a 0.
     */
    private static <T> void list(class_2540 buf, List<T> items, BiConsumer<T, class_2540> item) {
        buf.method_10804(items.size());
        for (T t : items) item.accept(t, buf);
    }

    /**
     * Reads the count first and then calls item that many times. For example, a count of 3 reads
     * three records in the order they were written.
     */
    private static <T> List<T> list(class_2540 buf, Function<class_2540, T> item) {
        int n = buf.method_10816();
        List<T> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(item.apply(buf));
        return out;
    }

    /** The requests arrive on a network thread: read there, answered on the server thread. */
    public static void register() {
        // The buffer is decoded inside the handler, so the task queued on the server thread holds
        // only the decoded record.
        ServerPlayNetworking.registerGlobalReceiver(OPEN, (server, player, handler, buf, sender) -> {
            Open open = Open.read(buf);
            // An empty message with ok true: the player just gets the current snapshot.
            server.execute(() -> answer(player, open.seq(), () -> ""));
        });
        ServerPlayNetworking.registerGlobalReceiver(ACTION, (server, player, handler, buf, sender) -> {
            Action a = Action.read(buf);
            // The online lookup runs on a.a() for every action type. A null target leaves the
            // resolution to act.
            server.execute(() -> answer(player, a.seq(), () -> {
                // An invite names a player: the one online here, else act asks the store.
                class_3222 target = server.method_3760().method_14566(a.a());
                return GService.act(player.method_5667(), player.method_5820(), a.type(), a.a(), a.b(), a.n(), a.mask(),
                        target == null ? null : target.method_5667());
            }));
        });
    }

    /** Sends the snapshot after action; a refused action still shows the screen, with ok false. */
    private static void answer(class_3222 player, int seq, Supplier<String> action) {
        // Two failures are handled. The inner catch turns a refused action into ok false with its
        // message; the outer catch covers a snapshot that is itself refused. For example, an
        // action throwing "x" gives ok false and message "x", but if the snapshot then throws,
        // emptySnapshot carries the snapshot's message instead.
        GuildSnapshot snapshot;
        try {
            boolean ok = true;
            String message;
            try {
                message = action.get();
            } catch (Model.GuildException e) {
                ok = false;
                message = e.getMessage();
            }
            snapshot = GService.snapshot(player.method_5667(), seq, ok, message);
        } catch (Model.GuildException e) {
            // guilds unavailable: the snapshot itself was refused
            snapshot = GService.emptySnapshot(seq, e.getMessage());
        }
        // A new buffer is built per answer and sent only to the requesting player on SNAPSHOT.
        class_2540 buf = PacketByteBufs.create();
        snapshot.write(buf);
        ServerPlayNetworking.send(player, SNAPSHOT, buf);
    }
}
