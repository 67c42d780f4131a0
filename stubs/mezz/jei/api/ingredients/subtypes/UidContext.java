// Stand-in for the game (JEI), for running Bookwright outside it.
package mezz.jei.api.ingredients.subtypes;

public enum UidContext {
    Ingredient, Recipe
}
