// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null, 0);
    @Nullable
    private final Item item;
    private int count;
    @Nullable
    private CompoundTag tag;
    @Nullable
    private Component hoverName;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    public Item m_41720_() {
        return item == null ? Items.f_41852_ : item;
    }

    public boolean m_41619_() {
        return item == null || item == Items.f_41852_ || count <= 0;
    }

    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    public void m_41764_(int count) {
        this.count = count;
    }

    public boolean m_150930_(Item item) {
        return m_41720_() == item;
    }

    public boolean m_204117_(TagKey<Item> tag) {
        Item mine = m_41720_();
        return BuiltInRegistries.f_257033_.m_203431_(tag).map(set -> {
            for (Holder<Item> h : set) if (h.m_203334_() == mine) return true;
            return false;
        }).orElse(false);
    }

    /**
     * Always empty here, whereas Minecraft asks the item, so items such as bundles can add a
     * tooltip image.
     */
    public Optional<TooltipComponent> m_150921_() {
        return Optional.empty();
    }

    @Nullable
    public CompoundTag m_41783_() {
        return tag;
    }

    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public void m_41751_(@Nullable CompoundTag tag) {
        this.tag = tag;
    }

    /**
     * The name is held in a field, not in the tag's display compound as in Minecraft, so m_41783_
     * never shows it and m_41751_ leaves it alone.
     */
    public ItemStack m_41714_(@Nullable Component name) {
        hoverName = name;
        return this;
    }

    public Component m_41786_() {
        return hoverName != null ? hoverName : m_41720_().m_7626_(this);
    }

    public boolean m_41793_() {
        return tag != null && tag.m_128425_("Enchantments", 9) && !tag.m_128437_("Enchantments", 10).isEmpty();
    }

    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        copy.tag = tag == null ? null : tag.m_6426_();
        copy.hoverName = hoverName;
        return copy;
    }

    // Host-only: max stack size, and the tooltip lines (name, then the item's own lines; no Forge event).
    public int maxStackSize() {
        return m_41720_().maxStackSize();
    }

    public List<Component> tooltipLines(@Nullable Level level, boolean advanced) {
        List<Component> lines = new ArrayList<>();
        lines.add(m_41786_());
        m_41720_().m_7373_(this, level, lines, () -> advanced);
        return lines;
    }

    @Override
    public String toString() {
        return m_41613_() + " " + m_41720_();
    }
}
