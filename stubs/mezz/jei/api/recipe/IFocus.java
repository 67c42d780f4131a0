// Stand-in for the game (JEI), for running Bookwright outside it.
package mezz.jei.api.recipe;

public interface IFocus<V> {
}
