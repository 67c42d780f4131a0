package fr.talveno.bookwright.client.compat;

import net.minecraft.world.item.ItemStack;

/**
 * Reflection-free facade over JEI so the guidebook code works unchanged when JEI is absent.
 * {@link BookwrightJeiPlugin} installs a handler when JEI's runtime becomes available; every call here
 * is a safe no-op / empty result before that (or without JEI installed entirely).
 */
public final class JeiBridge {
    public interface Handler {
        boolean showRecipes(ItemStack stack);
        boolean showUses(ItemStack stack);
        /** whatever item is under the cursor in JEI's overlays/recipes, or empty */
        ItemStack hoveredIngredient();
    }

    /**
     * Volatile so that a handler swapped by install is seen by readers on other threads.
     */
    private static volatile Handler handler;

    private JeiBridge() {}

    public static void install(Handler newHandler) { handler = newHandler; }

    public static boolean available() { return handler != null; }

    /** open JEI to the recipes producing {@code stack}; false if nothing was shown */
    public static boolean showRecipes(ItemStack stack) {
        // When a handler is installed, stack must be non-null because it is dereferenced. Without
        // a handler, stack is never touched.
        return handler != null && !stack.m_41619_() && handler.showRecipes(stack);
    }

    /** open JEI to recipes using {@code stack} */
    public static boolean showUses(ItemStack stack) {
        return handler != null && !stack.m_41619_() && handler.showUses(stack);
    }

    /** the item currently hovered in JEI, or empty */
    public static ItemStack hovered() {
        if (handler == null) return ItemStack.f_41583_;
        // Exceptions from the handler are swallowed only here; showRecipes and showUses let them
        // propagate.
        try {
            ItemStack s = handler.hoveredIngredient();
            return s == null ? ItemStack.f_41583_ : s;
        } catch (Exception e) {
            return ItemStack.f_41583_;
        }
    }
}
