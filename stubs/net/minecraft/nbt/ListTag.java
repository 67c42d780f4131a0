// Stand-in for the game (Minecraft), for running Bookwright outside it.
// A list of tags of one type.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type;

    public ListTag() {
    }

    // Host-only: the element type id (0 while empty).
    public byte elementType() {
        return type;
    }

    @Override
    public byte getId() {
        return 9;
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Tag set(int index, Tag t) {
        check(t);
        return list.set(index, t);
    }

    @Override
    public void add(int index, Tag t) {
        check(t);
        list.add(index, t);
        type = t.getId();
    }

    @Override
    public Tag remove(int index) {
        Tag t = list.remove(index);
        if (list.isEmpty()) type = 0;
        return t;
    }

    private void check(Tag t) {
        if (t.getId() == 0) throw new UnsupportedOperationException("Cannot add an end tag to a list");
        if (!list.isEmpty() && t.getId() != type) {
            throw new UnsupportedOperationException("Trying to add tag of type " + t.getId() + " to list of " + type);
        }
    }

    public CompoundTag m_128728_(int index) {
        return index >= 0 && index < size() && get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public ListTag m_128744_(int index) {
        return index >= 0 && index < size() && get(index) instanceof ListTag l ? l : new ListTag();
    }

    /**
     * Converts any number tag, whereas the game's getInt gives 0 unless the element is an int tag.
     */
    public int m_128763_(int index) {
        return index >= 0 && index < size() && get(index) instanceof NumericTag n ? n.value().intValue() : 0;
    }

    /**
     * A byte element 1 gives "1" here; for elements that are not strings, the game gives SNBT text
     * such as "1b".
     */
    public String m_128778_(int index) {
        return index >= 0 && index < size() ? get(index).getAsString() : "";
    }

    @Override
    public ListTag m_6426_() {
        ListTag l = new ListTag();
        for (Tag t : list) l.add(t.m_6426_());
        return l;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < size(); i++) sb.append(i > 0 ? "," : "").append(get(i));
        return sb.append(']').toString();
    }
}
