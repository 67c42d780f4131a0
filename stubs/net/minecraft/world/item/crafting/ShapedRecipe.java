// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.crafting.IShapedRecipe;

public class ShapedRecipe extends ShapelessRecipe implements IShapedRecipe<Container> {
    private final int width, height;

    // Ingredients row by row, width * height of them (Ingredient.f_43901_ for blanks).
    public ShapedRecipe(ResourceLocation id, int width, int height, NonNullList<Ingredient> ingredients, ItemStack result) {
        super(id, ingredients, result);
        this.width = width;
        this.height = height;
    }

    public int getRecipeWidth() {
        return width;
    }

    public int getRecipeHeight() {
        return height;
    }
}
