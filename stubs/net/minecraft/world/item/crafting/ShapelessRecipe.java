// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Keeps only id, ingredients and result; Minecraft's class also matches and assembles crafting
 * grids.
 */
public class ShapelessRecipe implements CraftingRecipe {
    private final ResourceLocation id;
    private final NonNullList<Ingredient> ingredients;
    private final ItemStack result;

    public ShapelessRecipe(ResourceLocation id, NonNullList<Ingredient> ingredients, ItemStack result) {
        this.id = id;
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
}
