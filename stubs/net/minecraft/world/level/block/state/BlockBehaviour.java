// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;

public abstract class BlockBehaviour {

    // A block plus one value per property; immutable, compared by value.
    public abstract static class BlockStateBase {
        private final Block block;
        private final Map<Property<?>, Comparable<?>> values;

        protected BlockStateBase(Block block, Map<Property<?>, Comparable<?>> values) {
            this.block = block;
            this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
        }

        public boolean m_60795_() {
            // Only minecraft:air counts here; in Minecraft cave_air and void_air are air too.
            return block == Blocks.f_50016_;
        }

        public boolean m_60713_(Block block) {
            return this.block == block;
        }

        public Block m_60734_() {
            return block;
        }

        @SuppressWarnings("unchecked")
        public <T extends Comparable<T>> T m_61143_(Property<T> property) {
            Comparable<?> v = values.get(property);
            if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
            return (T) v;
        }

        // Host-only: the property values.
        public Map<Property<?>, Comparable<?>> values() {
            return values;
        }

        @Override
        public boolean equals(Object o) {
            // States are compared by block and values here; Minecraft keeps one instance per state
            // and compares by identity.
            return o instanceof BlockStateBase s && s.block == block && s.values.equals(values);
        }

        @Override
        public int hashCode() {
            return Objects.hash(block, values);
        }

        // "ns:path[prop=value,...]", the form the block-state parsers read.
        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public String toString() {
            // Minecraft's own string starts with Block{ns:path}; here the bare id comes first.
            StringBuilder sb = new StringBuilder(String.valueOf(BuiltInRegistries.f_256975_.m_7981_(block)));
            if (!values.isEmpty()) {
                StringBuilder props = new StringBuilder();
                for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
                    if (props.length() > 0) props.append(',');
                    props.append(e.getKey().name()).append('=').append(((Property) e.getKey()).valueName(e.getValue()));
                }
                sb.append('[').append(props).append(']');
            }
            return sb.toString();
        }
    }
}
