// Stand-in for the game (Forge), for running Bookwright outside it.
package net.minecraftforge.common.crafting;

public interface IShapedRecipe<T> {
    int getRecipeWidth();
}
