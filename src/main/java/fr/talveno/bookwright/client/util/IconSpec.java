package fr.talveno.bookwright.client.util;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * A page or category icon: either an item/tag spec (rendered as an item) or a texture location.
 * Texture syntax: {@code "texture:minecraft:textures/gui/...png"} or a bare path ending in
 * {@code .png} — both render STRETCHED TO FILL the icon square (icons are meant to be square).
 */
public final class IconSpec {
    /** The default icon: the vanilla book item. */
    public static final IconSpec BOOK = new IconSpec(ItemSpec.parse("minecraft:book"), null);

    private final ItemSpec item;
    private final ResourceLocation texture;

    private IconSpec(ItemSpec item, ResourceLocation texture) {
        this.item = item;
        this.texture = texture;
    }

    public static IconSpec parse(String value, IconSpec fallback) {
        if (value == null || value.isBlank()) return fallback;
        String v = value.trim();
        // Either the prefix or a .png suffix selects a texture. The prefix is the 8 characters
        // stripped below.
        if (v.startsWith("texture:") || v.endsWith(".png")) {
            ResourceLocation rl = ResourceLocation.m_135820_(
                    v.startsWith("texture:") ? v.substring(8).trim() : v);
            // An unparsable location yields the fallback rather than a broken icon.
            return rl == null ? fallback : new IconSpec(null, rl);
        }
        ItemSpec spec = ItemSpec.parse(v);
        // Only a spec with no parts falls back. A spec naming unknown items is kept, and error()
        // reports it.
        return spec.isEmpty() ? fallback : new IconSpec(spec, null);
    }

    public static IconSpec of(ItemStack stack) {
        return new IconSpec(ItemSpec.of(stack), null);
    }

    public String error() {
        // Texture icons never report an error.
        return item == null ? null : item.error();
    }

    /** The item stack for an item icon (cycles item tags/lists). */
    public ItemStack stack(float time) {
        return item == null ? ItemStack.f_41583_ : item.cycle(time);
    }

    /** A representative item stack even for texture icons — for slot renderers that can only draw
     *  items, where a stretched texture would look wrong. */
    public ItemStack firstStack() {
        // Texture icons yield a fixed item so item-only renderers still draw something.
        return item == null ? new ItemStack(Items.f_42517_) : item.first();
    }

    /** The texture location, or null for an item icon. */
    public ResourceLocation texture() {
        return texture;
    }

    /** Renders the icon into the {@code size}x{@code size} square at (x, y). */
    public void render(GuiGraphics g, int x, int y, int size, float time) {
        if (texture != null) {
            // Full (stretched) texture quad — icons are meant to be square.
            g.m_280411_(texture, x, y, size, size, 0.0F, 0.0F, 16, 16, 16, 16);
            return;
        }
        ItemStack stack = stack(time);
        if (stack.m_41619_()) return;
        // Size 16 draws at native size. Other sizes scale by size/16, so 32 gives 2x.
        if (size == 16) g.m_280480_(stack, x, y);
        else {
            float s = size / 16f;
            g.m_280168_().m_85836_();
            // Translate before scale, so the item drawn at (0,0) lands at (x, y). The push and pop
            // must stay paired.
            g.m_280168_().m_252880_(x, y, 0.0F);
            g.m_280168_().m_85841_(s, s, 1.0F);
            g.m_280480_(stack, 0, 0);
            g.m_280168_().m_85849_();
        }
    }
}
