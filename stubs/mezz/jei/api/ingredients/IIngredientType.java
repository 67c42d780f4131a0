// Stand-in for the game (JEI), for running Bookwright outside it.
package mezz.jei.api.ingredients;

public interface IIngredientType<T> {
    Class<? extends T> getIngredientClass();
}
