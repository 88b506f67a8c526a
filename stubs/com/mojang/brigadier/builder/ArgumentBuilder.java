// Stand-in for Brigadier's ArgumentBuilder: a node of the command tree, its children and its command.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    private Command<S> command;

    @SuppressWarnings("unchecked")
    public T then(ArgumentBuilder<S, ?> child) {
        children.add(child);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T executes(Command<S> command) {
        this.command = command;
        return (T) this;
    }

    /** Reads this node's part of the input from start; returns where it ends, or -1 when it does not match. */
    protected abstract int parse(String input, int start, Map<String, Object> arguments);

    /** The command that the input from start leads to through this node, or null. */
    public Command<S> match(String input, int start, Map<String, Object> arguments) {
        int end = parse(input, start, arguments);
        if (end == input.length()) {
            return command;
        }
        if (end < 0 || input.charAt(end) != ' ') {
            return null;
        }
        for (ArgumentBuilder<S, ?> child : children) {
            Command<S> found = child.match(input, end + 1, arguments);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
