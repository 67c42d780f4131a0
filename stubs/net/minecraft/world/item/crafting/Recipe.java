// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface Recipe<C> {
    ResourceLocation m_6423_();

    RecipeType<?> m_6671_();

    default NonNullList<Ingredient> m_7527_() {
        return new NonNullList<>();
    }

    ItemStack m_8043_(RegistryAccess access);
}
