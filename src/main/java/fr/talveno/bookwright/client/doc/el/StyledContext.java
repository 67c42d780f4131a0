/*
 * Wraps another PageContext and passes every call through to it, except baseStyle, which returns
 * the style given to the constructor. Fonts, colours, timing, navigation, hover handling and
 * heading settings all still come from the wrapped context.
 */
package fr.talveno.bookwright.client.doc.el;

import fr.talveno.bookwright.api.client.PageContext;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Context wrapper that layers a rich-text base style over another context. */
public class StyledContext implements PageContext {
    /**
     * Protected, so subclasses can reach the wrapped context for calls they override.
     */
    protected final PageContext inner;
    private final Style style;

    public StyledContext(PageContext inner, Style style) {
        this.inner = inner;
        this.style = style;
    }

    @Override
    public Font font() { return inner.font(); }
    @Override
    public float time() { return inner.time(); }
    @Override
    public ResourceLocation bookId() { return inner.bookId(); }
    @Override
    public int color(String key) { return inner.color(key); }
    @Override
    public int accent() { return inner.accent(); }
    /**
     * This is the only method that does not delegate. Wrapping one StyledContext in another
     * replaces the style instead of merging it, since the inner style is never consulted.
     */
    @Override
    public Style baseStyle() { return style; }
    @Override
    public int lineHeight() { return inner.lineHeight(); }
    @Override
    public boolean textShadow() { return inner.textShadow(); }
    @Override
    public boolean reducedMotion() { return inner.reducedMotion(); }
    @Override
    public void hoverItem(ItemStack stack) { inner.hoverItem(stack); }
    @Override
    public void hoverText(List<Component> lines) { inner.hoverText(lines); }
    @Override
    public void navigate(String link) { inner.navigate(link); }
    @Override
    public boolean test(String condition) { return inner.test(condition); }
    @Override
    public void playClick() { inner.playClick(); }
    @Override
    public boolean openItemEntry(ItemStack stack) { return inner.openItemEntry(stack); }
    @Override
    public float headingScale(int level) { return inner.headingScale(level); }
    @Override
    public boolean headingShadow() { return inner.headingShadow(); }
    /**
     * Heading style still comes from the wrapped context, so the style field does not affect
     * headings.
     */
    @Override
    public Style headingStyle() { return inner.headingStyle(); }
}
