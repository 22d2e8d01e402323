/*
 * Stand-in for the game's dedicated server, not part of the mod. It loads the "main" entrypoint that
 * fabric.mod.json names, as Fabric Loader does, starts the server, then plays the players' part from
 * standard input, a line each:
 *   join NAME | quit NAME | NAME /guild ... | console /guild ... (operator rights)
 *   NAME open | NAME action TYPE A B N MASK (the guild screen's requests; "-" is an empty A or B)
 * It prints what every player receives. At the end of input the server stops.
 */
package net.minecraft.server;

import com.galrano.net.GPackets;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2540;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_7157;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Main {
    public final MinecraftServer server = new MinecraftServer();
    private final CommandDispatcher<class_2168> commands = new CommandDispatcher<>();
    private int seq;

    public static void main(String[] args) throws Exception {
        Main host = new Main();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) host.line(line);
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(host.server);
    }

    public Main() throws Exception {
        String json;
        try (InputStream in = Main.class.getResourceAsStream("/fabric.mod.json")) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher m = Pattern.compile("\"main\"\\s*:\\s*\\[\\s*\"([^\"]+)\"").matcher(json);
        if (!m.find()) throw new IllegalStateException("fabric.mod.json names no main entrypoint");
        ((ModInitializer) Class.forName(m.group(1)).getConstructor().newInstance()).onInitialize();
        CommandRegistrationCallback.EVENT.invoker().register(commands, new class_7157() {}, class_2170.class_5364.field_25420);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
    }

    /** Handles one line and returns once the server thread has done what it queued. */
    public void line(String line) throws Exception {
        String[] w = line.trim().split(" ", 2);
        if (w.length < 2) return;
        class_3222 p = server.method_3760().method_14566(w[0]);
        if (w[0].equals("join")) onServer(() -> join(w[1]));
        else if (w[0].equals("quit")) server.method_3760().method_14571().removeIf(q -> q.method_5820().equals(w[1]));
        else if (w[1].startsWith("/")) onServer(() -> command(p, w[0], w[1].substring(1)));
        else if (p != null) screen(p, w[1].split(" "));
        else System.out.println(w[0] + " is not online");
        onServer(() -> {});
    }

    private void onServer(Runnable task) throws Exception {
        CompletableFuture.runAsync(task, server::execute).get();
    }

    private void join(String name) {
        // Offline-mode ids: every server derives the same one from the name.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        class_3222 p = new class_3222(id, name);
        server.method_3760().method_14571().add(p);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new class_3244(p), null, server);
    }

    private void command(class_3222 p, String who, String command) {
        if (p == null && !who.equals("console")) {
            System.out.println(who + " is not online");
            return;
        }
        class_2168 source = new class_2168(server, p, p == null ? 4 : 0);
        try {
            commands.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.method_9213(class_2561.method_43470(e.getMessage()));
        }
    }

    /** What the game client sends for the guild screen; the request arrives on this, the network thread. */
    private void screen(class_3222 p, String[] w) throws Exception {
        class_2540 buf = PacketByteBufs.create();
        if (w[0].equals("open")) new GPackets.Open(++seq).write(buf);
        else if (w[0].equals("action") && w.length == 6)
            new GPackets.Action(++seq, w[1], w[2].equals("-") ? "" : w[2], w[3].equals("-") ? "" : w[3],
                    Integer.parseInt(w[4]), Integer.parseInt(w[5])).write(buf);
        else {
            System.out.println("usage: NAME open | NAME action TYPE A B N MASK");
            return;
        }
        int before = p.packets.size();
        ServerPlayNetworking.receive(server, p, w[0].equals("open") ? GPackets.OPEN : GPackets.ACTION, buf);
        onServer(() -> {});
        if (p.packets.size() > before) {
            class_2540 reply = p.packets.get(before);
            System.out.println(p.method_5820() + " <= " + GPackets.GuildSnapshot.read(reply));
            reply.readerIndex(0); // left unread for whoever reads it next
        }
    }

    /** A text as its reader sees it, with the commands its parts run when clicked. */
    public static String show(class_2561 text) {
        StringBuilder sb = new StringBuilder(text.getString());
        for (String c : clicks(text)) sb.append(" {").append(c).append('}');
        return sb.toString();
    }

    public static List<String> clicks(class_2561 text) {
        List<String> out = new ArrayList<>();
        class_2558 click = text.method_10866().method_10970();
        if (click != null) out.add(click.method_10844());
        for (class_2561 part : text.method_10855()) out.addAll(clicks(part));
        return out;
    }
}
