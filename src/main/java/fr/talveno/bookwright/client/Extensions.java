/*
 * Holds the static registries that addons fill in and the book code reads: tag factories,
 * condition predicates, variable suppliers, recipe renderers, and reload and open listeners. Every
 * collection is concurrent or copy-on-write. Most getters return the live collection itself, so
 * registration can go through them directly.
 */
package fr.talveno.bookwright.client;

import fr.talveno.bookwright.api.client.ElementFactory;
import fr.talveno.bookwright.api.client.InlineFactory;
import fr.talveno.bookwright.api.client.RecipeRenderer;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;

/**
 * Addon-facing extension registries: block and inline tags, conditions, variables, recipe
 * renderers and lifecycle listeners.
 */
public final class Extensions {
    private Extensions() {}

    // Keys are tag names.
    private static final Map<String, ElementFactory> BLOCK_TAGS = new ConcurrentHashMap<>();
    /**
     * Names of block tags whose factory was registered as a container; blockTag keeps it in step
     * with BLOCK_TAGS.
     */
    private static final Set<String> CONTAINER_TAGS = ConcurrentHashMap.newKeySet();
    private static final Map<String, InlineFactory> INLINE_TAGS = new ConcurrentHashMap<>();
    private static final Map<String, BiPredicate<String, ResourceLocation>> CONDITIONS =
            new ConcurrentHashMap<>();
    private static final Map<String, Supplier<String>> VARIABLES = new ConcurrentHashMap<>();

    /** Renderers keyed by recipe class or interface, looked up via the recipe's class hierarchy. */
    private static final Map<Class<?>, RecipeRenderer<?>> RECIPES_BY_CLASS = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, RecipeRenderer<?>> RECIPES_BY_TYPE =
            new ConcurrentHashMap<>();

    /**
     * Registering a name again replaces its factory and also sets its container flag to the new
     * value.
     */
    public static void blockTag(String name, ElementFactory factory, boolean container) {
        BLOCK_TAGS.put(name, factory);
        if (container) {
            CONTAINER_TAGS.add(name);
        } else {
            CONTAINER_TAGS.remove(name);
        }
    }

    /**
     * Returns the backing map, not a copy, so later registrations show up in it.
     */
    public static Map<String, ElementFactory> blockTags() {
        return BLOCK_TAGS;
    }

    public static boolean isContainer(String name) {
        return CONTAINER_TAGS.contains(name);
    }

    public static Map<String, InlineFactory> inlineTags() {
        return INLINE_TAGS;
    }

    public static Map<String, BiPredicate<String, ResourceLocation>> conditions() {
        return CONDITIONS;
    }

    public static Map<String, Supplier<String>> variables() {
        return VARIABLES;
    }

    /**
     * Registering a class or interface again replaces the previous renderer.
     */
    public static void recipeRenderer(Class<?> type, RecipeRenderer<?> renderer) {
        RECIPES_BY_CLASS.put(type, renderer);
    }

    public static void recipeRenderer(ResourceLocation type, RecipeRenderer<?> renderer) {
        RECIPES_BY_TYPE.put(type, renderer);
    }

    /** Resolves a renderer for a recipe, by registry type then class hierarchy; null if none. */
    public static RecipeRenderer<Recipe<?>> recipeRenderer(Recipe<?> recipe, ResourceLocation type) {
        // A registry type match wins over any class match; a null type goes straight to the class
        // walk.
        RecipeRenderer<?> r = type == null ? null : RECIPES_BY_TYPE.get(type);
        if (r == null) {
            // At each level from the recipe's own class up to Object, the class itself is checked
            // before its directly declared interfaces, in declaration order. Interfaces inherited
            // by those interfaces are not looked at. For B extends A, where A implements I, the
            // order is B, B's interfaces, A, then I.
            for (Class<?> c = recipe.getClass(); c != null && r == null; c = c.getSuperclass()) {
                r = RECIPES_BY_CLASS.get(c);
                if (r == null) {
                    for (Class<?> i : c.getInterfaces()) {
                        if ((r = RECIPES_BY_CLASS.get(i)) != null) {
                            break;
                        }
                    }
                }
            }
        }
        // Unchecked cast; the renderer's declared recipe type is not verified here.
        return (RecipeRenderer<Recipe<?>>) r;
    }

    // Lifecycle hooks.
    private static final List<Runnable> RELOAD = new CopyOnWriteArrayList<>();
    private static final List<BiConsumer<ResourceLocation, ResourceLocation>> OPEN =
            new CopyOnWriteArrayList<>();

    /** Listeners for book reloads. */
    public static List<Runnable> reloadListeners() {
        return RELOAD;
    }

    /** Listeners for book openings. */
    public static List<BiConsumer<ResourceLocation, ResourceLocation>> openListeners() {
        return OPEN;
    }
}
