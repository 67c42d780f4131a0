// Stand-in for the game (JEI), for running Bookwright outside it.
package mezz.jei.api.runtime;

import mezz.jei.api.ingredients.IIngredientType;
import org.jetbrains.annotations.Nullable;

public interface IIngredientListOverlay {
    @Nullable
    <T> T getIngredientUnderMouse(IIngredientType<T> ingredientType);
}
