/* Stand-in for Brigadier's StringArgumentType, not part of the mod: one word, or the rest of the line. */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public int end(String input, int at) {
        // Any run of non-space characters makes a word here; Brigadier's word() allows only
        // letters, digits, _ - . +
        int space = input.indexOf(' ', at);
        return greedy || space < 0 ? input.length() : space;
    }

    @Override
    public String parse(String text) {
        return text;
    }
}
