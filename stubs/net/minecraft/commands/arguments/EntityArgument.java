// Stand-in for the game (Minecraft), for running Bookwright outside it.
// Player targets: @s, @p, @r, @a (options name= and limit=) or a player name / UUID, resolved against the player list.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    private static final SimpleCommandExceptionType NO_PLAYERS = error("No player was found");
    private static final SimpleCommandExceptionType ONLY_PLAYERS =
            error("Only players may be affected by this command, but the provided selector includes entities");
    private static final SimpleCommandExceptionType INVALID_NAME = error("Invalid name or UUID");

    /** A parsed target: kind 's', 'p', 'r', 'a', or 0 for a plain name; optional name filter and limit. */
    public record Selector(char kind, String name, int limit) {
    }

    private static SimpleCommandExceptionType error(String message) {
        return new SimpleCommandExceptionType(new LiteralMessage(message));
    }

    public static EntityArgument m_91470_() { return new EntityArgument(); }

    @Override public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (!reader.canRead() || reader.peek() != '@') {
            while (reader.canRead() && reader.peek() != ' ') reader.skip();
            String name = reader.getString().substring(start, reader.getCursor());
            // Any text up to 36 characters passes; the game accepts a name of at most 16
            // characters or a valid UUID.
            if (name.isEmpty() || name.length() > 36) {
                reader.setCursor(start);
                throw INVALID_NAME.createWithContext(reader);
            }
            return new Selector((char) 0, name, Integer.MAX_VALUE);
        }
        reader.skip();
        char kind = reader.canRead() ? reader.read() : ' ';
        if (kind == 'e') {
            reader.setCursor(start);
            throw ONLY_PLAYERS.createWithContext(reader);
        }
        if ("spra".indexOf(kind) < 0) {
            reader.setCursor(start);
            throw error("Unknown selector type '@" + kind + "'").createWithContext(reader);
        }
        String name = null;
        int limit = kind == 'a' ? Integer.MAX_VALUE : 1;
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                int optionStart = reader.getCursor();
                String option = reader.readString();
                reader.skipWhitespace();
                reader.expect('=');
                reader.skipWhitespace();
                if (option.equals("name")) {
                    name = reader.readString();
                } else if (option.equals("limit")) {
                    limit = reader.readInt();
                    if (limit < 1) throw error("Limit must be at least 1").createWithContext(reader);
                } else {
                    // Options other than name and limit fail here; the game also accepts others,
                    // such as distance, sort and gamemode.
                    reader.setCursor(optionStart);
                    throw error("Unknown option '" + option + "'").createWithContext(reader);
                }
                reader.skipWhitespace();
                if (reader.canRead() && reader.peek() == ',') {
                    reader.skip();
                    reader.skipWhitespace();
                } else if (!reader.canRead() || reader.peek() != ']') {
                    throw error("Expected end of options").createWithContext(reader);
                }
            }
            reader.expect(']');
        }
        return new Selector(kind, name, limit);
    }

    public static Collection<ServerPlayer> m_91477_(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        Selector selector = context.getArgument(name, Selector.class);
        CommandSourceStack source = context.getSource();
        List<ServerPlayer> all = source.server != null ? source.server.m_6846_().players
                : source.player != null ? List.of(source.player) : List.of();
        List<ServerPlayer> found = new ArrayList<>();
        if (selector.kind() == 's') {
            if (source.player != null) found.add(source.player);
        } else if (selector.kind() == 0) {
            for (ServerPlayer p : all) {
                if (p.m_36316_().getName().equalsIgnoreCase(selector.name())
                        || p.m_20148_().toString().equalsIgnoreCase(selector.name())) {
                    found.add(p);
                    break;
                }
            }
        } else {
            found.addAll(all);
            // @p puts the running player first; the game picks the nearest player by distance.
            if (selector.kind() == 'p' && source.player != null && found.remove(source.player)) found.add(0, source.player);
            if (selector.kind() == 'r') Collections.shuffle(found);
        }
        if (selector.kind() != 0 && selector.name() != null) {
            found.removeIf(p -> !p.m_36316_().getName().equals(selector.name()));
        }
        if (found.size() > selector.limit()) found = new ArrayList<>(found.subList(0, selector.limit()));
        if (found.isEmpty()) throw NO_PLAYERS.create();
        return found;
    }
}
