// Stand-in for the game (brigadier), for running Bookwright outside it.
// Holds the command tree; parses a typed line against it (literals, arguments, requires) and runs the command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND =
            new SimpleCommandExceptionType(new LiteralMessage("Unknown or incomplete command, see below for error"));
    private static final SimpleCommandExceptionType UNKNOWN_ARGUMENT =
            new SimpleCommandExceptionType(new LiteralMessage("Incorrect argument for command"));
    private static final SimpleCommandExceptionType EXPECTED_SEPARATOR = new SimpleCommandExceptionType(
            new LiteralMessage("Expected whitespace to end one argument, but found trailing data"));

    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() { return root; }

    /** One way of reading the input: the arguments read, the command and node reached, where reading stopped. */
    private record Attempt<S>(Map<String, Object> arguments, Command<S> command, int cursor, boolean matched,
                              List<CommandSyntaxException> errors, CommandNode<S> node) {
    }

    /**
     * Unlike brigadier, there is no separate parse step or ParseResults here, and forks are not
     * handled, so the value returned is just the one command's result.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Attempt<S> best = parse(root, reader, source, new LinkedHashMap<>(), null, false);
        reader.setCursor(best.cursor());
        if (reader.canRead()) {
            if (best.errors().size() == 1) throw best.errors().get(0);
            throw (best.matched() ? UNKNOWN_ARGUMENT : UNKNOWN_COMMAND).createWithContext(reader);
        }
        if (best.command() == null) throw UNKNOWN_COMMAND.createWithContext(reader);
        return best.command().run(new CommandContext<>(source, input, best.arguments(), best.command()));
    }

    /**
     * Host-only: the completions of the input's last word, sorted: what the children of the node reached by the words
     * before it offer (literals starting with the word, the suggestions of arguments), none when those words don't parse.
     */
    public Suggestions complete(String input, S source) throws CommandSyntaxException {
        int start = input.lastIndexOf(' ') + 1;
        StringReader before = new StringReader(input.substring(0, Math.max(0, start - 1)));
        Attempt<S> best = parse(root, before, source, new LinkedHashMap<>(), null, false);
        List<String> list = new ArrayList<>();
        if (best.cursor() < start - 1) return new Suggestions(start, list);
        CommandContext<S> context = new CommandContext<>(source, input, best.arguments(), best.command());
        for (CommandNode<S> child : best.node().getChildren()) {
            if (child.canUse(source)) list.addAll(child.listSuggestions(context, new SuggestionsBuilder(input, start)).join().getList());
        }
        return new Suggestions(start, list.stream().distinct().sorted().toList());
    }

    private Attempt<S> parse(CommandNode<S> node, StringReader original, S source, Map<String, Object> arguments,
                             Command<S> command, boolean matched) {
        List<Attempt<S>> potentials = new ArrayList<>();
        List<CommandSyntaxException> errors = new ArrayList<>();
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(source)) continue;
            StringReader reader = new StringReader(original);
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            // Only syntax errors are caught; brigadier also turns a runtime exception thrown by a
            // node's parse into a syntax error and records it.
            try {
                child.parse(reader, childArguments);
                if (reader.canRead() && reader.peek() != ' ') throw EXPECTED_SEPARATOR.createWithContext(reader);
            } catch (CommandSyntaxException e) {
                errors.add(e);
                continue;
            }
            // A child always needs a separator plus at least one more character to go deeper;
            // brigadier also follows redirects at this point, which are not followed here.
            if (reader.canRead(2)) {
                reader.skip();
                potentials.add(parse(child, reader, source, childArguments, child.getCommand(), true));
            } else {
                potentials.add(new Attempt<>(childArguments, child.getCommand(), reader.getCursor(), true, List.of(), child));
            }
        }
        if (potentials.isEmpty()) return new Attempt<>(arguments, command, original.getCursor(), matched, errors, node);
        int length = original.getTotalLength();
        potentials.sort(Comparator.comparing((Attempt<S> a) -> a.cursor() < length).thenComparing(a -> !a.errors().isEmpty()));
        return potentials.get(0);
    }
}
