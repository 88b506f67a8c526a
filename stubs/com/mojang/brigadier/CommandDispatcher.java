// Stand-in for Brigadier's CommandDispatcher: holds the registered commands, parses a line and runs it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<LiteralArgumentBuilder<S>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /** Runs the input (no leading slash); throws CommandSyntaxException when no command matches it. */
    public int execute(String input, S source) throws CommandSyntaxException {
        for (LiteralArgumentBuilder<S> root : roots) {
            Map<String, Object> arguments = new HashMap<>();
            Command<S> command = root.match(input, 0, arguments);
            if (command != null) {
                return command.run(new CommandContext<>(arguments));
            }
        }
        throw new CommandSyntaxException("Unknown or incomplete command: " + input);
    }
}
