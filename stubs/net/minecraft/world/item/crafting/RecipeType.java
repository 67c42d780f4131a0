// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.world.item.crafting;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public interface RecipeType<T extends Recipe<?>> {
    RecipeType<CraftingRecipe> f_44107_ = register("crafting");
    RecipeType<AbstractCookingRecipe> f_44108_ = register("smelting");
    RecipeType<AbstractCookingRecipe> f_44109_ = register("blasting");
    RecipeType<AbstractCookingRecipe> f_44110_ = register("smoking");
    RecipeType<AbstractCookingRecipe> f_44111_ = register("campfire_cooking");
    RecipeType<StonecutterRecipe> f_44112_ = register("stonecutting");
    RecipeType<SmithingRecipe> f_44113_ = register("smithing");

    /**
     * Private in this stub; in the game RecipeType.register is public, so code outside the
     * interface can call it.
     */
    private static <T extends Recipe<?>> RecipeType<T> register(String id) {
        RecipeType<T> type = new RecipeType<>() {
            @Override
            public String toString() {
                return id;
            }
        };
        ((MappedRegistry<RecipeType<?>>) BuiltInRegistries.f_256990_).register(new ResourceLocation("minecraft", id), type);
        return type;
    }
}
