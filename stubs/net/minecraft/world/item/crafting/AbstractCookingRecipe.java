// Stand-in for the game (Minecraft), for running Bookwright outside it.
// Smelting, blasting, smoking and campfire recipes (the type tells them apart).
package net.minecraft.world.item.crafting;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * Concrete here, with the type passed in; Minecraft's class is abstract, with a subclass per
 * cooking type, and also keeps a group and category.
 */
public class AbstractCookingRecipe implements Recipe<Container> {
    private final RecipeType<?> type;
    private final ResourceLocation id;
    private final Ingredient ingredient;
    private final ItemStack result;
    private final float experience;
    private final int cookingTime;

    public AbstractCookingRecipe(RecipeType<?> type, ResourceLocation id, Ingredient ingredient, ItemStack result, float experience, int cookingTime) {
        this.type = type;
        this.id = id;
        this.ingredient = ingredient;
        this.result = result;
        this.experience = experience;
        this.cookingTime = cookingTime;
    }

    public ResourceLocation m_6423_() {
        return id;
    }

    public RecipeType<?> m_6671_() {
        return type;
    }

    public NonNullList<Ingredient> m_7527_() {
        return new NonNullList<>(List.of(ingredient));
    }

    public ItemStack m_8043_(RegistryAccess access) {
        return result;
    }

    public float m_43750_() {
        return experience;
    }

    public int m_43753_() {
        return cookingTime;
    }
}
