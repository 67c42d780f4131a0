// Stand-in for the game (JEI), for running Bookwright outside it.
// Host-only: finds @JeiPlugin classes, runs their registration, and is the runtime that records and prints what it shows.
package mezz.jei.api;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.IIngredientTypeWithSubtypes;
import mezz.jei.api.ingredients.subtypes.IIngredientSubtypeInterpreter;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.registration.ISubtypeRegistration;
import mezz.jei.api.runtime.IBookmarkOverlay;
import mezz.jei.api.runtime.IIngredientListOverlay;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.api.runtime.IRecipesGui;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

/**
 * Acts as the JEI host. find scans a compiled-classes folder for class files whose bytes hold the
 * JeiPlugin type descriptor, loads each without initializing it, and creates, through its
 * no-argument constructor, each class that carries the annotation and implements IModPlugin. start
 * adds the plugins to the shared list and runs every subtype registration before any plugin gets
 * the runtime, and stop notifies every plugin ever started. The runtime's overlays answer from the
 * fields that hover sets, giving null (or an empty Optional) when the value is not of the
 * requested ingredient class. Showing a focus records and prints one line, "recipes for" when the
 * role is OUTPUT and "uses of" otherwise, and adds an ItemStack's subtype when an interpreter is
 * registered for it.
 */
public final class HostJei {
    public static final List<IModPlugin> plugins = new ArrayList<>();
    /** Subtype interpreters by base (an Item for item stacks). */
    public static final Map<Object, IIngredientSubtypeInterpreter<?>> subtypes = new LinkedHashMap<>();
    /** Every "[jei] ..." line printed, in order. */
    public static final List<String> shown = new ArrayList<>();
    /** What the host says is under the mouse in the ingredient list, the bookmarks and the recipes screen (or null). */
    public static Object underMouseList, underMouseBookmarks, underMouseRecipes;

    public record Focus<V>(RecipeIngredientRole role, IIngredientType<V> type, V value) implements IFocus<V> {
    }

    public static final ISubtypeRegistration registration = new ISubtypeRegistration() {
        @Override public <B, I> void registerSubtypeInterpreter(IIngredientTypeWithSubtypes<B, I> type, B base,
                                                                IIngredientSubtypeInterpreter<I> interpreter) {
            subtypes.put(base, interpreter);
        }
    };

    private static final IFocusFactory focusFactory = new IFocusFactory() {
        @Override public <V> IFocus<V> createFocus(RecipeIngredientRole role, IIngredientType<V> type, V ingredient) {
            return new Focus<>(role, type, ingredient);
        }
    };

    private static final IJeiHelpers helpers = () -> focusFactory;

    private static final IIngredientListOverlay listOverlay = new IIngredientListOverlay() {
        @Override public <T> T getIngredientUnderMouse(IIngredientType<T> type) { return cast(type, underMouseList); }
    };

    private static final IBookmarkOverlay bookmarkOverlay = new IBookmarkOverlay() {
        @Override public <T> T getIngredientUnderMouse(IIngredientType<T> type) { return cast(type, underMouseBookmarks); }
    };

    private static final IRecipesGui recipesGui = new IRecipesGui() {
        @Override public <V> void show(IFocus<V> focus) {
            if (!(focus instanceof Focus<V> f)) return;
            String what = f.role() == RecipeIngredientRole.OUTPUT ? "recipes for " : "uses of ";
            line("show " + what + describe(f.type(), f.value()));
        }

        @Override public <T> Optional<T> getIngredientUnderMouse(IIngredientType<T> type) {
            return Optional.ofNullable(cast(type, underMouseRecipes));
        }
    };

    public static final IJeiRuntime runtime = new IJeiRuntime() {
        @Override public IBookmarkOverlay getBookmarkOverlay() { return bookmarkOverlay; }
        @Override public IIngredientListOverlay getIngredientListOverlay() { return listOverlay; }
        @Override public IJeiHelpers getJeiHelpers() { return helpers; }
        @Override public IRecipesGui getRecipesGui() { return recipesGui; }
    };

    private HostJei() {
    }

    /** The mouse rests on an ingredient (or on nothing) in the list, the bookmarks or the recipes screen, so on no other. */
    public static void hover(String where, Object ingredient) {
        underMouseList = where.equals("list") ? ingredient : null;
        underMouseBookmarks = where.equals("bookmarks") ? ingredient : null;
        underMouseRecipes = where.equals("recipes") ? ingredient : null;
    }

    /** Finds the classes under a compiled-classes folder that carry @JeiPlugin (by reading their bytes) and loads them. */
    public static List<IModPlugin> find(Path classesDir) throws IOException, ReflectiveOperationException {
        byte[] marker = ("L" + JeiPlugin.class.getName().replace('.', '/') + ";").getBytes(StandardCharsets.UTF_8);
        List<IModPlugin> found = new ArrayList<>();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(classesDir)) {
            files = walk.filter(p -> p.toString().endsWith(".class")).sorted().toList();
        }
        for (Path file : files) {
            if (!contains(Files.readAllBytes(file), marker)) continue;
            String rel = classesDir.relativize(file).toString().replace('\\', '/');
            String name = rel.substring(0, rel.length() - ".class".length()).replace('/', '.');
            Class<?> type = Class.forName(name, false, Thread.currentThread().getContextClassLoader());
            if (type.isAnnotationPresent(JeiPlugin.class) && IModPlugin.class.isAssignableFrom(type)) {
                found.add((IModPlugin) type.getDeclaredConstructor().newInstance());
            }
        }
        return found;
    }

    /** Registers each plugin's subtypes, then hands it the runtime. */
    public static void start(List<IModPlugin> list) {
        plugins.addAll(list);
        for (IModPlugin plugin : list) plugin.registerItemSubtypes(registration);
        for (IModPlugin plugin : list) plugin.onRuntimeAvailable(runtime);
    }

    public static void stop() {
        for (IModPlugin plugin : plugins) plugin.onRuntimeUnavailable();
    }

    /** The subtype the registered interpreter gives an ingredient, or "" when there is none. */
    @SuppressWarnings("unchecked")
    public static <I> String subtype(IIngredientType<I> type, I ingredient) {
        if (!(type instanceof IIngredientTypeWithSubtypes<?, I> withSubtypes)) return "";
        IIngredientSubtypeInterpreter<I> interpreter =
                (IIngredientSubtypeInterpreter<I>) subtypes.get(withSubtypes.getBase(ingredient));
        return interpreter == null ? "" : interpreter.apply(ingredient, UidContext.Ingredient);
    }

    private static <I> String describe(IIngredientType<I> type, I ingredient) {
        String text = String.valueOf(ingredient);
        if (ingredient instanceof ItemStack stack) {
            text = stack.m_41786_().getString() + " (" + BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
            String sub = subtype(type, ingredient);
            text += sub.isEmpty() ? ")" : ", subtype " + sub + ")";
        }
        return text;
    }

    private static void line(String text) {
        shown.add(text);
        host.Console.line("[jei] " + text);
    }

    private static <T> T cast(IIngredientType<T> type, Object value) {
        return type.getIngredientClass().isInstance(value) ? type.getIngredientClass().cast(value) : null;
    }

    private static boolean contains(byte[] data, byte[] marker) {
        outer:
        for (int i = 0; i <= data.length - marker.length; i++) {
            for (int j = 0; j < marker.length; j++) if (data[i + j] != marker[j]) continue outer;
            return true;
        }
        return false;
    }
}
