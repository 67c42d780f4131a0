/*
 * Feeds page renderers fixed values for export. Colours come from the given theme blended with a
 * stored accent, which starts as the book's accent. Time is pinned at zero and reduced motion is
 * on. Hover, navigation, click sounds and item-entry requests are all ignored. Conditions are
 * still evaluated against the book itself, so conditional content renders as it would for that
 * book.
 */
package fr.talveno.bookwright.client.export;

import fr.talveno.bookwright.api.client.PageContext;
import fr.talveno.bookwright.client.book.Book;
import fr.talveno.bookwright.client.book.Condition;
import fr.talveno.bookwright.client.book.Theme;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * A frozen {@link PageContext} for offscreen rendering: no screen state, no input and no animation,
 * so a captured picture is always the same still image of the page.
 */
final class ExportContext implements PageContext {
    private final Book book;
    private final Theme theme;
    /**
     * Package-private and mutable: color() passes this value into theme.color, so changing it
     * after construction changes accent() and every themed colour together.
     */
    int accent;

    ExportContext(Book book, Theme theme) {
        this.book = book;
        this.theme = theme;
        this.accent = book.accent();
    }

    @Override
    public Font font() {
        return Minecraft.m_91087_().f_91062_;
    }

    @Override
    public float time() {
        // Paired with reducedMotion() returning true, so animated drawings land on a fixed frame,
        // e.g. Ui.arrow draws its full 22-pixel bar.
        return 0.0F;
    }

    @Override
    public ResourceLocation bookId() {
        return book.id();
    }

    @Override
    public int color(String key) {
        return theme.color(key, accent);
    }

    @Override
    public int accent() {
        return accent;
    }

    @Override
    public Style baseStyle() {
        // A theme without a body font gets the plain empty style.
        return theme.font != null ? Style.f_131099_.m_131150_(theme.font) : Style.f_131099_;
    }

    @Override
    public int lineHeight() {
        return theme.lineHeight;
    }

    @Override
    public boolean textShadow() {
        return theme.textShadow;
    }

    @Override
    public boolean reducedMotion() {
        return true;
    }

    @Override
    public void hoverItem(ItemStack stack) {
        // a still picture has no cursor
    }

    @Override
    public void hoverText(List<Component> lines) {
        // see hoverItem
    }

    @Override
    public void navigate(String link) {
        // a still picture has no cursor
    }

    @Override
    public boolean test(String condition) {
        // The condition text is parsed again on every call, then tested against the book.
        return Condition.parse(condition).test(book);
    }

    @Override
    public void playClick() {
        // a still picture plays no sound
    }

    @Override
    public boolean openItemEntry(ItemStack stack) {
        // False tells the caller that no entry was opened.
        return false;
    }

    @Override
    public float headingScale(int level) {
        return theme.headingScale(level);
    }

    @Override
    public boolean headingShadow() {
        return theme.headingShadow;
    }

    @Override
    public Style headingStyle() {
        // Without a heading font, headings reuse baseStyle, so a theme that sets only a body font
        // applies it to headings too.
        return theme.headingFont != null ? Style.f_131099_.m_131150_(theme.headingFont) : baseStyle();
    }
}
