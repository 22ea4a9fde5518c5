// Stand-in for Brigadier's CommandDispatcher: a tree of literal and argument nodes; parses a command line
// (without the leading '/'), runs the matched node's command, and completes a partial line.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Words are separated by single spaces. At each node a child literal equal to the next word wins;
     * otherwise the child arguments are tried in order and the first that parses, followed by a space or
     * the end, is taken. Parsing stops at the first word no child takes.
     */
    public ParseResults<S> parse(String input, S source) {
        List<ParseResults.Parsed<S>> parsed = new ArrayList<>();
        CommandNode<S> node = root;
        int pos = 0;
        CommandSyntaxException error = null;
        while (pos < input.length()) {
            int space = input.indexOf(' ', pos);
            int wordEnd = space < 0 ? input.length() : space;
            String word = input.substring(pos, wordEnd);
            ParseResults.Parsed<S> next = null;
            for (CommandNode<S> child : node.getChildren()) {
                if (child instanceof LiteralCommandNode<S> literal && literal.getLiteral().equals(word)) {
                    next = new ParseResults.Parsed<>(child, pos, wordEnd, null);
                    break;
                }
            }
            for (CommandNode<S> child : next == null ? node.getChildren() : List.<CommandNode<S>>of()) {
                if (!(child instanceof ArgumentCommandNode<S, ?> argument)) {
                    continue;
                }
                StringReader reader = new StringReader(input);
                reader.setCursor(pos);
                try {
                    Object value = argument.getType().parse(reader);
                    if (reader.canRead() && reader.peek() != ' ') {
                        throw new CommandSyntaxException(
                                "Expected whitespace to end one argument, but found trailing data",
                                input, reader.getCursor());
                    }
                    next = new ParseResults.Parsed<>(child, pos, reader.getCursor(), value);
                    break;
                } catch (CommandSyntaxException e) {
                    // The first failure is reported if no argument fits.
                    if (error == null) {
                        error = e;
                    }
                }
            }
            if (next == null) {
                break;
            }
            error = null;
            parsed.add(next);
            node = next.node();
            // Skips the separating space.
            pos = Math.min(next.end() + 1, input.length());
        }
        return new ParseResults<>(input, source, parsed, pos, error);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.cursor < parse.input.length()) {
            if (parse.error != null) {
                throw parse.error;
            }
            throw new CommandSyntaxException(parse.parsed.isEmpty() ? "Unknown command" : "Incorrect argument for command",
                    parse.input, parse.cursor);
        }
        Command<S> command = parse.parsed.isEmpty() ? null : parse.parsed.get(parse.parsed.size() - 1).node().getCommand();
        if (command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", parse.input, parse.cursor);
        }
        return command.run(parse.context(parse.parsed.size()));
    }

    /**
     * Completions for the end of the parsed line: the word under the end (or the empty word after a
     * trailing space) is offered by every child of the node before it.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        int cursor = parse.input.length();
        CommandNode<S> parent = root;
        int start = 0;
        int count = 0;
        for (ParseResults.Parsed<S> p : parse.parsed) {
            if (p.start() <= cursor && cursor <= p.end()) {
                start = p.start();
                break;
            }
            parent = p.node();
            start = Math.min(p.end() + 1, cursor);
            count++;
        }
        CommandContext<S> context = parse.context(count);
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            try {
                futures.add(child.listSuggestions(context, new SuggestionsBuilder(parse.input, start)));
            } catch (CommandSyntaxException e) {
                // A child that cannot suggest offers nothing.
            }
        }
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture<?>[0])).thenApply(v -> {
            List<Suggestion> all = new ArrayList<>();
            for (CompletableFuture<Suggestions> f : futures) {
                all.addAll(f.join().getList());
            }
            return new Suggestions(all);
        });
    }
}
