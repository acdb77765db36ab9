// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package com.mojang.brigadier;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

/**
 * The command tree and its runner. execute() reads the input word by word (single spaces between
 * words): at each node the literal child named by the next word is tried, else each argument
 * child, skipping nodes whose requirement the source fails; the first path that consumes the whole
 * input and ends at a node with a command wins, and that command runs. Otherwise the failure that
 * got furthest into the input is thrown: "Unknown or incomplete command" (nothing matched at the
 * root, or the input ended at a node without a command), "Incorrect argument for command" (no child
 * takes the next word), or an argument type's own message.
 */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public CommandDispatcher() {
    }

    public RootCommandNode<S> getRoot() { return root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Parse<S> parse = parse(root, reader, source, new LinkedHashMap<>());
        if (parse.error != null) {
            throw parse.error;
        }
        return parse.node.getCommand().run(new CommandContext<>(source, input, parse.arguments));
    }

    /** Either a node with a command and the arguments read on the way, or the error that got furthest. */
    private record Parse<S>(CommandNode<S> node, Map<String, Object> arguments, CommandSyntaxException error, int cursor) {
        static <S> Parse<S> fail(CommandSyntaxException error, int cursor) {
            return new Parse<>(null, null, error, cursor);
        }

        Parse<S> further(Parse<S> other) {
            return other == null || cursor >= other.cursor ? this : other;
        }
    }

    private Parse<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) {
        String input = reader.getString();
        if (!reader.canRead()) {
            if (node != root && node.getCommand() != null) {
                return new Parse<>(node, arguments, null, reader.getCursor());
            }
            return Parse.fail(new CommandSyntaxException("Unknown or incomplete command, see below for error",
                    input, reader.getCursor()), reader.getCursor());
        }
        if (node != root) {
            reader.skip(); // the single space the child check left in front of the cursor
        }
        int start = reader.getCursor();
        Parse<S> best = null;
        for (CommandNode<S> child : node.getRelevantNodes(reader)) {
            if (!child.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            try {
                child.parse(reader, childArguments);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data",
                            input, reader.getCursor());
                }
            } catch (CommandSyntaxException e) {
                best = Parse.<S>fail(e, Math.max(e.getCursor(), start)).further(best);
                continue;
            }
            Parse<S> result = parse(child, reader, source, childArguments);
            if (result.error == null) {
                return result;
            }
            best = result.further(best);
        }
        reader.setCursor(start);
        if (best == null) {
            String message = node == root ? "Unknown or incomplete command, see below for error" : "Incorrect argument for command";
            best = Parse.fail(new CommandSyntaxException(message, input, start), start);
        }
        return best;
    }
}
