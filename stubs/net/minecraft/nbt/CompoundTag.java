// Stand-in for the game (Minecraft), for running Bookwright outside it.
// Named tags; toString() is SNBT.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.jetbrains.annotations.Nullable;

public class CompoundTag implements Tag {
    /**
     * Keys keep insertion order, so toString and NbtIo write them in that order; the game's
     * compound uses a HashMap with no set order.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {
    }

    // Host-only: the keys and a raw lookup.
    public Set<String> keySet() {
        return tags.keySet();
    }

    @Nullable
    public Tag get(String key) {
        return tags.get(key);
    }

    @Override
    public byte getId() {
        return 10;
    }

    @Nullable
    public Tag m_128365_(String key, Tag value) {
        return tags.put(key, value);
    }

    public void m_128359_(String key, String value) {
        tags.put(key, StringTag.m_129297_(value));
    }

    public boolean m_128441_(String key) {
        return tags.containsKey(key);
    }

    /** Type 99 matches any number tag. */
    public boolean m_128425_(String key, int tagType) {
        Tag t = tags.get(key);
        if (t == null) return false;
        return t.getId() == tagType || tagType == 99 && t instanceof NumericTag;
    }

    public int m_128451_(String key) {
        return tags.get(key) instanceof NumericTag n ? n.value().intValue() : 0;
    }

    public String m_128461_(String key) {
        return tags.get(key) instanceof StringTag s ? s.getAsString() : "";
    }

    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public ListTag m_128437_(String key, int tagType) {
        if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.elementType() == tagType)) return l;
        return new ListTag();
    }

    @Override
    public CompoundTag m_6426_() {
        CompoundTag c = new CompoundTag();
        tags.forEach((k, v) -> c.tags.put(k, v.m_6426_()));
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof CompoundTag c && c.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            String k = e.getKey();
            sb.append(k.matches("[A-Za-z0-9._+-]+") ? k : StringTag.quote(k)).append(':').append(e.getValue());
        }
        return sb.append('}').toString();
    }
}
