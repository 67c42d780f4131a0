// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.world.item.crafting;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * Implements Recipe directly, with no group or matching; in the game it extends SingleItemRecipe,
 * which tests the container's first slot.
 */
public class StonecutterRecipe implements Recipe<Container> {
    private final ResourceLocation id;
    private final Ingredient ingredient;
    private final ItemStack result;

    public StonecutterRecipe(ResourceLocation id, Ingredient ingredient, ItemStack result) {
        this.id = id;
        this.ingredient = ingredient;
        this.result = result;
    }

    public ResourceLocation m_6423_() {
        return id;
    }

    public RecipeType<?> m_6671_() {
        return RecipeType.f_44112_;
    }

    public NonNullList<Ingredient> m_7527_() {
        return new NonNullList<>(List.of(ingredient));
    }

    public ItemStack m_8043_(RegistryAccess access) {
        return result;
    }
}
