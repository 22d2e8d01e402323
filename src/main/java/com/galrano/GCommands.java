/*
 * The /guild command tree. Each subcommand calls GService and shows the player the returned text as
 * feedback, or a GuildException's message as an error.
 */
package com.galrano;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_7157;

import java.util.UUID;

import static com.mojang.brigadier.arguments.StringArgumentType.getString;
import static com.mojang.brigadier.arguments.StringArgumentType.greedyString;
import static com.mojang.brigadier.arguments.StringArgumentType.word;
import static net.minecraft.class_2170.method_9244;
import static net.minecraft.class_2170.method_9247;

/**
 * Holds no state: every subcommand hands a Job to run, which turns its text into feedback and a
 * GuildException into an error, and returns 1 or 0 as the command's result.
 */
final class GCommands {
    private GCommands() {}

    /**
     * Lets id, name and the player lookup in chat throw CommandSyntaxException out through run to
     * the dispatcher, so a source with no player stops the command before GService is called.
     */
    private interface Job {
        String run() throws CommandSyntaxException;
    }

    /**
     * Builds the single /guild literal tree. Each argument node's name ("nome", "tag", "jogador",
     * "guilda", "texto", "cargo", "mensagem") is what getString reads it back by, so renaming a
     * node means renaming its getString too. word() takes one token, while greedyString() takes
     * the rest of the line, so motd, desc and chat text may hold spaces.
     */
    static void register(CommandDispatcher<class_2168> dispatcher, class_7157 access, class_2170.class_5364 env) {
        LiteralArgumentBuilder<class_2168> guild = method_9247("guild");
        // Only the tag node executes, so /guild create with a name but no tag is an incomplete
        // command.
        guild.then(method_9247("create").then(method_9244("nome", word()).then(method_9244("tag", word())
                .executes(c -> run(c, () -> GService.create(id(c), name(c), getString(c, "nome"), getString(c, "tag")))))));
        guild.then(method_9247("invite").then(method_9244("jogador", word())
                .executes(c -> run(c, () -> GService.invite(id(c), name(c), target(c), getString(c, "jogador"))))));
        // Without a guild name GService takes null: the sole invite, if there is one.
        guild.then(method_9247("accept").executes(c -> run(c, () -> GService.accept(id(c), name(c), null)))
                .then(method_9244("guilda", word())
                        .executes(c -> run(c, () -> GService.accept(id(c), name(c), getString(c, "guilda"))))));
        // Mirrors accept: with no guild name, GService.deny gets null and decides which invite
        // that means.
        guild.then(method_9247("deny").executes(c -> run(c, () -> GService.deny(id(c), null)))
                .then(method_9244("guilda", word()).executes(c -> run(c, () -> GService.deny(id(c), getString(c, "guilda"))))));
        guild.then(method_9247("invites").executes(c -> run(c, () -> GService.invites(id(c)))));
        guild.then(method_9247("leave").executes(c -> run(c, () -> GService.leave(id(c), name(c)))));
        guild.then(method_9247("kick").then(method_9244("jogador", word())
                .executes(c -> run(c, () -> GService.kick(id(c), target(c), getString(c, "jogador"))))));
        guild.then(method_9247("disband").executes(c -> run(c, () -> GService.disband(id(c)))));
        guild.then(method_9247("transfer").then(method_9244("jogador", word())
                .executes(c -> run(c, () -> GService.transfer(id(c), target(c), getString(c, "jogador"))))));
        guild.then(method_9247("motd").then(method_9244("texto", greedyString())
                .executes(c -> run(c, () -> GService.setMotd(id(c), getString(c, "texto"))))));
        guild.then(method_9247("desc").then(method_9244("texto", greedyString())
                .executes(c -> run(c, () -> GService.setDescription(id(c), getString(c, "texto"))))));
        // A bare info passes null as the guild name, and GService.info picks the guild from that.
        guild.then(method_9247("info").executes(c -> run(c, () -> GService.info(id(c), null)))
                .then(method_9244("guilda", word()).executes(c -> run(c, () -> GService.info(id(c), getString(c, "guilda"))))));
        // Along with admin disband, the only branch that never reads the source's player.
        guild.then(method_9247("list").executes(c -> run(c, GService::list)));
        guild.then(method_9247("roles").executes(c -> run(c, () -> GService.roles(id(c)))));
        guild.then(method_9247("setrole").then(method_9244("jogador", word()).then(method_9244("cargo", word())
                .executes(c -> run(c, () -> GService.setRole(id(c), target(c), getString(c, "jogador"), getString(c, "cargo")))))));
        // The requires check with level 2 gates the whole admin branch, so sources that fail it
        // can neither run nor reach admin disband.
        guild.then(method_9247("admin").requires(s -> s.method_9259(2)).then(method_9247("disband")
                .then(method_9244("guilda", word()).executes(c -> run(c, () -> GService.adminDisband(getString(c, "guilda")))))));
        // Passes the player itself, since chat needs both the id and the name.
        guild.then(method_9247("chat").then(method_9244("mensagem", greedyString())
                .executes(c -> run(c, () -> chat(c.getSource().method_9207(), getString(c, "mensagem"))))));
        dispatcher.register(guild);
    }

    /**
     * Only GuildException is caught. Runtime failures such as the store's IllegalStateException,
     * and CommandSyntaxException, go on to the dispatcher.
     */
    private static int run(CommandContext<class_2168> c, Job job) throws CommandSyntaxException {
        try {
            String text = job.run();
            // Chat answers with the message itself, which the sender reads as a member.
            if (text != null) c.getSource().method_9226(() -> class_2561.method_43470(text), false);
            return 1;
        } catch (Model.GuildException e) {
            // The exception's message is exactly what the player sees, so GService's messages are
            // user-facing text.
            c.getSource().method_9213(class_2561.method_43470(e.getMessage()));
            return 0;
        }
    }

    /**
     * Throws when the source is not a player (the console, for example), which aborts the command.
     */
    private static UUID id(CommandContext<class_2168> c) throws CommandSyntaxException {
        return c.getSource().method_9207().method_5667();
    }

    private static String name(CommandContext<class_2168> c) throws CommandSyntaxException {
        return c.getSource().method_9207().method_5820();
    }

    /** The player named by <jogador>: online here, else looked up in the store. */
    private static UUID target(CommandContext<class_2168> c) {
        // Matches the typed name against players online on this server. Anyone else falls to
        // GService.resolveRemote, which reads the store.
        class_3222 p = c.getSource().method_9211().method_3760().method_14566(getString(c, "jogador"));
        return p != null ? p.method_5667() : GService.resolveRemote(getString(c, "jogador"));
    }

    /**
     * Guild chat to the members online on this server. It runs on the server thread, so it reads the
     * non-blocking caches that onJoin warms, never the store.
     */
    private static String chat(class_3222 sender, String message) {
        // A null here means the sender has no guild in the chat cache.
        Model.Membership m = GService.chatMembership(sender.method_5667());
        if (m == null) throw new Model.GuildException("Você não está em uma guilda.");
        // The line is built once per member. For example, tag "ABC", sender Steve and message "oi"
        // give "[ABC] Steve: oi".
        for (UUID member : GService.chatMembers(m.guild().id))
            GService.tell(member, "[" + m.guild().tag + "] " + sender.method_5820() + ": " + message, class_124.field_1065);
        // Returning null stops run from adding a second feedback line on top of the chat line.
        return null;
    }
}
