// Stand-in for the game (Minecraft), for running Bookwright outside it.
// Reads "ns:block[prop=value,...]" into a BlockState through the block registry and the block's properties.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockStateParser {
    public record BlockResult(BlockState f_234748_) {
    }

    private static CommandSyntaxException error(StringReader reader, String message) {
        return new SimpleCommandExceptionType(new LiteralMessage(message)).createWithContext(reader);
    }

    /**
     * The lookup argument is ignored: blocks come from the built-in registry, where the game
     * resolves them through the given lookup.
     */
    public static BlockResult m_245437_(HolderLookup<Block> lookup, String input, boolean allowNbt) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        if (reader.canRead() && reader.peek() == '#') throw error(reader, "Tags aren't allowed here, only actual blocks");
        int start = reader.getCursor();
        ResourceLocation id = new ResourceLocationArgument().parse(reader);
        if (!BuiltInRegistries.f_256975_.m_7804_(id)) {
            reader.setCursor(start);
            throw error(reader, "Unknown block type '" + id + "'");
        }
        BlockState state = BuiltInRegistries.f_256975_.m_7745_(id).m_49966_();
        if (reader.canRead() && reader.peek() == '[') state = readProperties(reader, state, id);
        if (allowNbt && reader.canRead() && reader.peek() == '{') skipNbt(reader);
        if (reader.canRead()) throw error(reader, "Unexpected trailing data");
        return new BlockResult(state);
    }

    private static BlockState readProperties(StringReader reader, BlockState state, ResourceLocation id) throws CommandSyntaxException {
        reader.skip();
        reader.skipWhitespace();
        Set<String> seen = new HashSet<>();
        while (reader.canRead() && reader.peek() != ']') {
            int nameStart = reader.getCursor();
            String name = reader.readString();
            Property<?> property = null;
            for (Property<?> p : state.values().keySet()) if (p.name().equals(name)) property = p;
            reader.setCursor(nameStart);
            if (property == null) throw error(reader, "Block " + id + " does not have property '" + name + "'");
            if (!seen.add(name)) throw error(reader, "Property '" + name + "' can only be set once for block " + id);
            reader.readString();
            reader.skipWhitespace();
            if (!reader.canRead() || reader.peek() != '=') throw error(reader, "Expected value for property '" + name + "' on block " + id);
            reader.skip();
            reader.skipWhitespace();
            int valueStart = reader.getCursor();
            String value = reader.readString();
            if (property.parse(value) == null) {
                reader.setCursor(valueStart);
                throw error(reader, "Block " + id + " does not accept '" + value + "' for " + name + " property");
            }
            state = state.with(name, value);
            reader.skipWhitespace();
            if (reader.canRead() && reader.peek() == ',') {
                reader.skip();
                reader.skipWhitespace();
            } else if (!reader.canRead() || reader.peek() != ']') {
                break;
            }
        }
        if (!reader.canRead() || reader.peek() != ']') throw error(reader, "Expected closing ] for block state properties");
        reader.skip();
        return state;
    }

    /**
     * Counts braces and skips quoted text without reading any tag, and no tag is kept in the
     * result; the game parses the compound with its NBT reader and rejects malformed input.
     */
    private static void skipNbt(StringReader reader) throws CommandSyntaxException {
        int depth = 0;
        while (reader.canRead()) {
            char c = reader.read();
            if (c == '"' || c == '\'') reader.readStringUntil(c);
            else if (c == '{') depth++;
            else if (c == '}' && --depth == 0) return;
        }
        throw error(reader, "Expected '}'");
    }
}
