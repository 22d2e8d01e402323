/*
 * Stand-in for Brigadier's CommandDispatcher, not part of the mod: parses a typed command against the
 * registered tree, word by word, and runs the command of the node where the input ends.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new CopyOnWriteArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        Command<S> command = find(roots, input, 0, source, arguments);
        if (command == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return command.run(new CommandContext<>(source, arguments));
    }

    /** Depth first: the first node, among those the source may use, that takes the input to its end. */
    private Command<S> find(List<ArgumentBuilder<S, ?>> nodes, String input, int at, S source, Map<String, Object> arguments) {
        for (ArgumentBuilder<S, ?> node : nodes) {
            if (!node.getRequirement().test(source)) continue;
            int end = node.match(input, at);
            if (end < 0) continue;
            node.parsed(input.substring(at, end), arguments);
            if (end == input.length() && node.getCommand() != null) return node.getCommand();
            Command<S> found = end < input.length() ? find(node.getArguments(), input, end + 1, source, arguments) : null;
            if (found != null) return found;
        }
        return null;
    }
}
