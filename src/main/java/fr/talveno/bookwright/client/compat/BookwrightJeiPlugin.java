/*
 * Connects the mod to JEI. Guide book stacks that hold different books count as distinct subtypes.
 * Once JEI's runtime is up, it installs a JeiBridge.Handler that opens JEI's recipe screen with an
 * output or input focus and reports the stack under the mouse. When the runtime goes away,
 * installing null clears the handler, so JeiBridge callers get its no-handler results.
 */
package fr.talveno.bookwright.client.compat;

import fr.talveno.bookwright.Bookwright;
import fr.talveno.bookwright.common.BookwrightItems;
import fr.talveno.bookwright.common.GuideBookItem;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.registration.ISubtypeRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

@JeiPlugin
public class BookwrightJeiPlugin implements IModPlugin {
    @Override public ResourceLocation getPluginUid() { return Bookwright.id("jei"); }

    @Override public void registerItemSubtypes(ISubtypeRegistration registration) {
        // guide books are told apart by the book they hold
        registration.registerSubtypeInterpreter(VanillaTypes.ITEM_STACK, BookwrightItems.GUIDE_BOOK.get(),
                (stack, context) -> {
                    ResourceLocation id = GuideBookItem.getBook(stack);
                    // Books with no id all map to the empty string, so JEI treats them as one
                    // subtype.
                    return id == null ? "" : id.toString();
                });
    }

    @Override public void onRuntimeAvailable(IJeiRuntime runtime) {
        IFocusFactory focus = runtime.getJeiHelpers().getFocusFactory();
        // The handler captures this runtime and its focus factory, so it only stays valid until
        // onRuntimeUnavailable replaces it with null.
        JeiBridge.install(new JeiBridge.Handler() {
            @Override public boolean showRecipes(ItemStack stack) {
                runtime.getRecipesGui().show(focus.createFocus(RecipeIngredientRole.OUTPUT, VanillaTypes.ITEM_STACK, stack));
                return true;
            }
            @Override public boolean showUses(ItemStack stack) {
                runtime.getRecipesGui().show(focus.createFocus(RecipeIngredientRole.INPUT, VanillaTypes.ITEM_STACK, stack));
                return true;
            }
            @Override public ItemStack hoveredIngredient() {
                ItemStack s = runtime.getIngredientListOverlay().getIngredientUnderMouse(VanillaTypes.ITEM_STACK);
                // Lookup order is ingredient list, then bookmarks, then the recipes screen. A
                // later source is asked only when the earlier one gave null or a stack for which
                // m_41619_ is true.
                if (s == null || s.m_41619_()) s = runtime.getBookmarkOverlay().getIngredientUnderMouse(VanillaTypes.ITEM_STACK);
                if (s == null || s.m_41619_()) s = runtime.getRecipesGui().getIngredientUnderMouse(VanillaTypes.ITEM_STACK).orElse(ItemStack.f_41583_);
                return s == null ? ItemStack.f_41583_ : s;
            }
        });
    }

    @Override public void onRuntimeUnavailable() { JeiBridge.install(null); }
}
