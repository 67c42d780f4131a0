// Stand-in for the game (Minecraft), for running Bookwright outside it.
// Host-only form of the number tags: byte(1), short(2), int(3), long(4), float(5), double(6).
package net.minecraft.nbt;

public final class NumericTag implements Tag {
    private static final String SUFFIX = "?bs\0Lfd";
    private final byte id;
    private final Number value;

    public NumericTag(int id, Number value) {
        if (id < 1 || id > 6) throw new IllegalArgumentException("Not a number tag type: " + id);
        this.id = (byte) id;
        this.value = switch (id) {
            case 1 -> value.byteValue();
            case 2 -> value.shortValue();
            case 3 -> value.intValue();
            case 4 -> value.longValue();
            case 5 -> value.floatValue();
            default -> value.doubleValue();
        };
    }

    public Number value() {
        return value;
    }

    @Override
    public byte getId() {
        return id;
    }

    /**
     * Gives the bare number, such as "1" for byte 1, whereas the game's number tags give SNBT text
     * such as "1b".
     */
    @Override
    public String getAsString() {
        return value.toString();
    }

    @Override
    public NumericTag m_6426_() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NumericTag n && n.id == id && n.value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode() * 31 + id;
    }

    @Override
    public String toString() {
        return id == 3 ? value.toString() : value.toString() + SUFFIX.charAt(id);
    }
}
