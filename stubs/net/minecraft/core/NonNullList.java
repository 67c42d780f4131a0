// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collection;

public class NonNullList<E> extends ArrayList<E> {
    public NonNullList() {
    }

    public NonNullList(Collection<? extends E> items) {
        super(items);
    }
}
