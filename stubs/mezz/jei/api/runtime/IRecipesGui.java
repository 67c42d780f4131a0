// Stand-in for the game (JEI), for running Bookwright outside it.
package mezz.jei.api.runtime;

import java.util.Optional;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.recipe.IFocus;

public interface IRecipesGui {
    <V> void show(IFocus<V> focus);

    <T> Optional<T> getIngredientUnderMouse(IIngredientType<T> ingredientType);
}
