/* Stand-in for Brigadier's CommandSyntaxException, not part of the mod: input that does not parse. */
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
