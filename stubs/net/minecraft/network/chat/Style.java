// Stand-in for the game (Minecraft), for running Bookwright outside it.
// Text style; unset (null) fields take the parent's value in m_131146_.
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

/**
 * Has no insertion field and no getters for the click and hover events, which the game's class
 * provides; equality covers only the nine fields here.
 */
public final class Style {
    public static final Style f_131099_ = new Style(null, null, null, null, null, null, null, null, null);
    private static final ResourceLocation DEFAULT_FONT = new ResourceLocation("minecraft", "default");
    @Nullable private final TextColor color;
    @Nullable private final Boolean bold, italic, underlined, strikethrough, obfuscated;
    @Nullable private final ClickEvent click;
    @Nullable private final HoverEvent hover;
    @Nullable private final ResourceLocation font;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
                  Boolean obfuscated, ClickEvent click, HoverEvent hover, ResourceLocation font) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.click = click;
        this.hover = hover;
        this.font = font;
    }

    @Nullable
    public TextColor m_131135_() {
        return color;
    }

    public boolean m_131154_() {
        return bold == Boolean.TRUE;
    }

    public boolean m_131161_() {
        return italic == Boolean.TRUE;
    }

    public boolean m_131168_() {
        return strikethrough == Boolean.TRUE;
    }

    public boolean m_131171_() {
        return underlined == Boolean.TRUE;
    }

    public boolean m_131176_() {
        return obfuscated == Boolean.TRUE;
    }

    public ResourceLocation m_131192_() {
        return font != null ? font : DEFAULT_FONT;
    }

    public Style m_131148_(@Nullable TextColor c) {
        return new Style(c, bold, italic, underlined, strikethrough, obfuscated, click, hover, font);
    }

    public Style m_131140_(@Nullable ChatFormatting f) {
        return m_131148_(TextColor.of(f));
    }

    public Style m_178520_(int rgb) {
        return m_131148_(TextColor.m_131266_(rgb));
    }

    public Style m_131136_(@Nullable Boolean v) {
        return new Style(color, v, italic, underlined, strikethrough, obfuscated, click, hover, font);
    }

    public Style m_131155_(@Nullable Boolean v) {
        return new Style(color, bold, v, underlined, strikethrough, obfuscated, click, hover, font);
    }

    public Style m_131162_(@Nullable Boolean v) {
        return new Style(color, bold, italic, v, strikethrough, obfuscated, click, hover, font);
    }

    public Style m_178522_(@Nullable Boolean v) {
        return new Style(color, bold, italic, underlined, v, obfuscated, click, hover, font);
    }

    public Style m_178524_(@Nullable Boolean v) {
        return new Style(color, bold, italic, underlined, strikethrough, v, click, hover, font);
    }

    public Style m_131142_(@Nullable ClickEvent e) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, e, hover, font);
    }

    public Style m_131144_(@Nullable HoverEvent e) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, click, e, font);
    }

    public Style m_131150_(@Nullable ResourceLocation f) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, click, hover, f);
    }

    public Style m_131146_(Style parent) {
        if (this == f_131099_) return parent;
        if (parent == f_131099_) return this;
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough,
                obfuscated != null ? obfuscated : parent.obfuscated, click != null ? click : parent.click,
                hover != null ? hover : parent.hover, font != null ? font : parent.font);
    }

    /**
     * Package-private here, so only this package can apply a single format; the game's applyFormat
     * is public.
     */
    Style applyFormat(ChatFormatting f) {
        return switch (f) {
            case BOLD -> m_131136_(true);
            case ITALIC -> m_131155_(true);
            case UNDERLINE -> m_131162_(true);
            case STRIKETHROUGH -> m_178522_(true);
            case OBFUSCATED -> m_178524_(true);
            case RESET -> f_131099_;
            default -> m_131140_(f);
        };
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Style s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold)
                && Objects.equals(italic, s.italic) && Objects.equals(underlined, s.underlined)
                && Objects.equals(strikethrough, s.strikethrough) && Objects.equals(obfuscated, s.obfuscated)
                && Objects.equals(click, s.click) && Objects.equals(hover, s.hover) && Objects.equals(font, s.font);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, click, hover, font);
    }

    @Override
    public String toString() {
        // Omits the click event, hover event and insertion, which the game's form prints, and
        // shows null for an unset font instead of the default font.
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", underlined=" + underlined
                + ", strikethrough=" + strikethrough + ", obfuscated=" + obfuscated + ", font=" + font + "}";
    }
}
