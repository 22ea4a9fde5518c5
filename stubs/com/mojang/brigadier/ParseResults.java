// Stand-in for Brigadier's ParseResults: how far a command line parsed, node by node, and why it stopped.
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;

public class ParseResults<S> {
    /** One matched node and the input range [start, end) it took; value is the argument's, null for a literal. */
    record Parsed<S>(CommandNode<S> node, int start, int end, Object value) {}

    final String input;
    final S source;
    final List<Parsed<S>> parsed;
    /** Where parsing stopped; equal to input.length() when every word matched a node. */
    final int cursor;
    /** Why the argument at the stop failed to parse; null when no argument was tried or none failed. */
    final CommandSyntaxException error;

    ParseResults(String input, S source, List<Parsed<S>> parsed, int cursor, CommandSyntaxException error) {
        this.input = input;
        this.source = source;
        this.parsed = parsed;
        this.cursor = cursor;
        this.error = error;
    }

    /** Context holding the arguments of the first count matched nodes. */
    CommandContext<S> context(int count) {
        Map<String, Object> args = new HashMap<>();
        for (Parsed<S> p : parsed.subList(0, count)) {
            if (p.node() instanceof ArgumentCommandNode) {
                args.put(p.node().getName(), p.value());
            }
        }
        return new CommandContext<>(source, args);
    }
}
