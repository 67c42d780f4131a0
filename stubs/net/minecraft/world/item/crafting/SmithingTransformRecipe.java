// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.world.item.crafting;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Only holds the id, ingredients and result; the game's class also matches and assembles from a
 * smithing container, which this stub cannot do.
 */
public class SmithingTransformRecipe implements SmithingRecipe {
    private final ResourceLocation id;
    final Ingredient template;
    final Ingredient base;
    final Ingredient addition;
    private final ItemStack result;

    public SmithingTransformRecipe(ResourceLocation id, Ingredient template, Ingredient base, Ingredient addition, ItemStack result) {
        this.id = id;
        this.template = template;
        this.base = base;
        this.addition = addition;
        this.result = result;
    }

    public ResourceLocation m_6423_() {
        return id;
    }

    public NonNullList<Ingredient> m_7527_() {
        return new NonNullList<>(List.of(template, base, addition));
    }

    public ItemStack m_8043_(RegistryAccess access) {
        return result;
    }
}
