/* Stand-in for Brigadier's RequiredArgumentBuilder, not part of the mod: a named value. */
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.ArgumentType;

import java.util.Map;

public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
    private final String name;
    private final ArgumentType<T> type;

    private RequiredArgumentBuilder(String name, ArgumentType<T> type) {
        this.name = name;
        this.type = type;
    }

    public static <S, T> RequiredArgumentBuilder<S, T> argument(String name, ArgumentType<T> type) {
        return new RequiredArgumentBuilder<>(name, type);
    }

    @Override
    protected RequiredArgumentBuilder<S, T> getThis() {
        return this;
    }

    /** A value is never empty. */
    @Override
    public int match(String input, int at) {
        // A value that starts with a space fails here; Brigadier's greedyString would keep the
        // leading space.
        return at < input.length() && input.charAt(at) != ' ' ? type.end(input, at) : -1;
    }

    @Override
    public void parsed(String text, Map<String, Object> arguments) {
        arguments.put(name, type.parse(text));
    }
}
