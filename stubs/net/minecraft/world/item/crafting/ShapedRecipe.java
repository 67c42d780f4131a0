// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.crafting.IShapedRecipe;

public class ShapedRecipe implements CraftingRecipe, IShapedRecipe<Container> {
    private final ResourceLocation id;
    private final int width, height;
    private final NonNullList<Ingredient> ingredients;
    private final ItemStack result;

    // Ingredients row by row, width * height of them (Ingredient.f_43901_ for blanks).
    public ShapedRecipe(ResourceLocation id, int width, int height, NonNullList<Ingredient> ingredients, ItemStack result) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.ingredients = ingredients;
        this.result = result;
    }

    public ResourceLocation m_6423_() {
        return id;
    }

    public NonNullList<Ingredient> m_7527_() {
        return ingredients;
    }

    public ItemStack m_8043_(RegistryAccess access) {
        return result;
    }

    public int getRecipeWidth() {
        return width;
    }

    public int getRecipeHeight() {
        return height;
    }
}
