// Stand-in for Brigadier's RequiredArgumentBuilder: a named argument, here a greedy string.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Map;

public class RequiredArgumentBuilder<S> extends ArgumentBuilder<S, RequiredArgumentBuilder<S>> {
    private final String name;

    /**
     * The type is ignored: every argument here takes the rest of the line, unlike Brigadier.
     */
    public RequiredArgumentBuilder(String name, StringArgumentType type) {
        this.name = name;
    }

    @Override
    protected int parse(String input, int start, Map<String, Object> arguments) {
        if (start >= input.length()) {
            return -1;
        }
        arguments.put(name, input.substring(start));
        return input.length();
    }
}
