// Stand-in for the game (Minecraft), for running Bookwright outside it.
// A named block-state property with a fixed list of values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    protected Property(String name, List<T> values) {
        this.name = name;
        this.values = List.copyOf(values);
    }

    // Host-only: name, values (first = default), parse (null if invalid), valueName.
    public String name() {
        return name;
    }

    public List<T> values() {
        return values;
    }

    public T parse(String text) {
        for (T v : values) if (valueName(v).equals(text)) return v;
        return null;
    }

    public String valueName(T value) {
        return String.valueOf(value);
    }

    @Override
    public String toString() {
        return name;
    }
}
