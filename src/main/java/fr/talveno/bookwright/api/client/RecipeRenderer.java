package fr.talveno.bookwright.api.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.crafting.Recipe;

/** Renders one recipe type as book content.
 *
 * @param <R> the recipe type.
 */
public interface RecipeRenderer<R extends Recipe<?>> {
    /** The recipe's height at the given width. */
    int height(R recipe, int width);

    /** Paint at {@code (x, y)} within width {@code w}. */
    void render(PageContext ctx, GuiGraphics g, R recipe, int x, int y, int w, int mx, int my);
}
