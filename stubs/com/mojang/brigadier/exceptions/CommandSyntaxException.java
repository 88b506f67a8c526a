// Stand-in for Brigadier's CommandSyntaxException: the input is no command that the dispatcher knows.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
