// Stand-in for the game (Minecraft), for running Bookwright outside it.
// 36 main slots (0-8 hotbar), 4 armor, 1 offhand; add() stacks onto equal stacks, then fills empty slots.
package net.minecraft.world.entity.player;

import java.util.Collections;
import java.util.Objects;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final NonNullList<ItemStack> f_35974_ = new NonNullList<>(Collections.nCopies(36, ItemStack.f_41583_));
    public final NonNullList<ItemStack> f_35975_ = new NonNullList<>(Collections.nCopies(4, ItemStack.f_41583_));
    public final NonNullList<ItemStack> f_35976_ = new NonNullList<>(Collections.nCopies(1, ItemStack.f_41583_));
    // Host-only: the selected hotbar slot (0-8) and getSelected().
    public int selected;

    public ItemStack getSelected() {
        return f_35974_.get(selected);
    }

    // Adds as much of the stack as fits (the stack shrinks); true when all of it went in.
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        int[] order = new int[37];
        order[0] = selected;
        for (int i = 0, k = 1; i < 36; i++) if (i != selected) order[k++] = i;
        order[36] = -1;
        for (int i : order) {
            ItemStack s = i < 0 ? f_35976_.get(0) : f_35974_.get(i);
            if (!s.m_41619_() && s.m_41720_() == stack.m_41720_() && Objects.equals(s.m_41783_(), stack.m_41783_())) {
                int move = Math.min(stack.m_41613_(), s.maxStackSize() - s.m_41613_());
                if (move > 0) {
                    s.m_41764_(s.m_41613_() + move);
                    stack.m_41764_(stack.m_41613_() - move);
                }
                if (stack.m_41619_()) return true;
            }
        }
        for (int i = 0; i < 36; i++) {
            if (!f_35974_.get(i).m_41619_()) continue;
            ItemStack put = stack.m_41777_();
            put.m_41764_(Math.min(stack.m_41613_(), stack.maxStackSize()));
            f_35974_.set(i, put);
            stack.m_41764_(stack.m_41613_() - put.m_41613_());
            if (stack.m_41619_()) return true;
        }
        return false;
    }
}
