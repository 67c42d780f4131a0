// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    int m_203632_();

    class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private final List<Holder<T>> contents;

        // Host-only: a tag's contents.
        public Named(TagKey<T> key, List<Holder<T>> contents) {
            this.key = key;
            // Contents are fixed at construction here; the game's named set is instead filled
            // later through a bind call.
            this.contents = List.copyOf(contents);
        }

        @Override
        public String toString() {
            return "Named[" + key.location() + "]";
        }

        @Override
        public int m_203632_() {
            return contents.size();
        }

        @Override
        public Iterator<Holder<T>> iterator() {
            return contents.iterator();
        }
    }
}
