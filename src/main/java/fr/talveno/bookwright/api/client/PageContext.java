package fr.talveno.bookwright.api.client;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Everything an extension needs from the host: the font, the clock, the
 * input-driving actions (hover tooltip, entry navigation, condition tests)
 * and theme queries.
 */
public interface PageContext {
    Font font();

    /** Clock for animation. */
    float time();

    /** Current book id. */
    ResourceLocation bookId();

    /** Color for a theme slot. */
    int color(String slot);

    /** Accent color for arrows/highlights. */
    int accent();

    /** The book-wide base style. */
    Style baseStyle();

    int lineHeight();

    boolean textShadow();

    /** True when motion should be reduced. */
    boolean reducedMotion();

    /**
     * Sets the stack whose tooltip is shown on hover.
     */
    void hoverItem(ItemStack stack);

    void hoverText(List<Component> lines);

    /** Follow another entry's link. */
    void navigate(String entryId);

    /**
     * Evaluates a condition expression in the current book.
     */
    boolean test(String conditionExpression);

    void playClick();

    /** Open the book entry documenting this item; false if undocumented. */
    boolean openItemEntry(ItemStack stack);

    /** Text scale for a heading of the given level. */
    default float headingScale(int level) {
        // Level 1 gives 1.5, level 2 gives 1.2, and every other level, including 0 or negative
        // ones, gives 1.0.
        return level == 1 ? 1.5f : level == 2 ? 1.2f : 1.0f;
    }

    /** Whether headings draw a shadow. */
    default boolean headingShadow() {
        // Headings draw a shadow unless an implementation overrides this.
        return true;
    }

    /** Style used for headings. */
    default Style headingStyle() { return baseStyle(); }
}
