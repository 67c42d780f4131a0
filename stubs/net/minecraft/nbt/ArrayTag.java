// Stand-in for the game (Minecraft), for running Bookwright outside it.
// Host-only form of the array tags: byte(7), int(11) and long(12) arrays, kept as longs.
package net.minecraft.nbt;

import java.util.Arrays;

public final class ArrayTag implements Tag {
    private final byte id;
    private final long[] values;

    /**
     * Values are not range-checked, so a byte array may hold 300, which NbtIo writes as its low 8
     * bits; the game's typed arrays cannot hold it.
     */
    public ArrayTag(int id, long[] values) {
        if (id != 7 && id != 11 && id != 12) throw new IllegalArgumentException("Not an array tag type: " + id);
        this.id = (byte) id;
        this.values = values.clone();
    }

    public long[] values() {
        return values.clone();
    }

    @Override
    public byte getId() {
        return id;
    }

    @Override
    public ArrayTag m_6426_() {
        return new ArrayTag(id, values);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ArrayTag a && a.id == id && Arrays.equals(a.values, values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values) * 31 + id;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(id == 7 ? "[B;" : id == 11 ? "[I;" : "[L;");
        for (int i = 0; i < values.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(values[i]).append(id == 7 ? "b" : id == 12 ? "L" : "");
        }
        return sb.append(']').toString();
    }
}
