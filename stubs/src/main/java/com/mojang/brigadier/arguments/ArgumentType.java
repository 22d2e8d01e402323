/* Stand-in for Brigadier's ArgumentType, not part of the mod: how far a value reaches, and what it is. */
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    /** Where the value that starts at at ends in input. */
    int end(String input, int at);

    T parse(String text);
}
