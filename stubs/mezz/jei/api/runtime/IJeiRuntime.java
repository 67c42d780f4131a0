// Stand-in for the game (JEI), for running Bookwright outside it.
package mezz.jei.api.runtime;

import mezz.jei.api.helpers.IJeiHelpers;

public interface IJeiRuntime {
    IBookmarkOverlay getBookmarkOverlay();

    IIngredientListOverlay getIngredientListOverlay();

    IJeiHelpers getJeiHelpers();

    IRecipesGui getRecipesGui();
}
