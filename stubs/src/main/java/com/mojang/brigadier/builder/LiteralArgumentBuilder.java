/* Stand-in for Brigadier's LiteralArgumentBuilder, not part of the mod: a fixed word. */
package com.mojang.brigadier.builder;

import java.util.Map;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    protected LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    @Override
    public int match(String input, int at) {
        int end = at + literal.length();
        return input.startsWith(literal, at) && (end == input.length() || input.charAt(end) == ' ') ? end : -1;
    }

    @Override
    public void parsed(String text, Map<String, Object> arguments) {
    }
}
