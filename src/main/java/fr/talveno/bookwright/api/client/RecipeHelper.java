package fr.talveno.bookwright.api.client;

import fr.talveno.bookwright.client.render.Ui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/** Drawing helpers for recipe renderers: slots, ingredient cycling, the arrow,
 * the flame and muted text. */
public final class RecipeHelper {
    private RecipeHelper() {}

    /** The shared slot. */
    public static void slot(PageContext ctx, GuiGraphics g, ItemStack stack, int x, int y, int mx, int my) {
        Ui.slot(ctx, g, stack, x, y, mx, my);
    }

    /** A slot for a multi-item ingredient, cycling through its items on the context clock. */
    public static void slot(PageContext ctx, GuiGraphics g, Ingredient ing, int x, int y, int mx, int my) {
        // Every slot on a page shares the context clock, so all ingredients change at the same
        // moment.
        Ui.slot(ctx, g, cycle(ing, ctx.time()), x, y, mx, my);
    }

    /** The ingredient's item shown at the given time, advancing every 20 time units;
     * empty if the ingredient has no items. */
    public static ItemStack cycle(Ingredient ing, float time) {
        ItemStack[] items = ing.m_43908_();
        // Negative time is clamped to 0, so the index is never negative. Example with 3 items:
        // time 45 gives 45/20 = 2.25, truncated to 2, so items[2]. Time 65 gives 3, and 3 % 3 = 0,
        // so the cycle wraps back to items[0].
        return items.length == 0 ? ItemStack.f_41583_ : items[(int)(Math.max(0, time) / 20f) % items.length];
    }

    /** The shared work arrow in the active theme's {@code accent}. */
    public static void arrow(PageContext ctx, GuiGraphics g, int x, int y) {
        Ui.arrow(ctx, g, x, y, ctx.accent());
    }

    /** The shared flame. */
    public static void flame(PageContext ctx, GuiGraphics g, int x, int y) {
        Ui.flame(ctx, g, x, y);
    }

    /** Muted text — chance/condition notes, secondary lines. */
    public static void text(PageContext ctx, GuiGraphics g, String s, int x, int y) {
        // Colored with the theme's text_muted slot.
        g.m_280056_(ctx.font(), s, x, y, ctx.color("text_muted"), false);
    }
}
