package fr.talveno.bookwright.api.client;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Output sink for {@link BookElement#exportHtml}. */
public interface HtmlOutput {
    PageContext context();

    /** Usable width in pixels. */
    int width();

    /**
     * Appends raw markup as written. Send book text through escape first.
     */
    HtmlOutput html(String fragment);

    /**
     * Returns the text with HTML markup characters escaped.
     */
    String escape(String text);

    /** Export an element as a picture. */
    void picture(BookElement element);

    /** Export a drawing of the given size as a picture. */
    void picture(int width, int height, Consumer<GuiGraphics> put);

    /**
     * Export elements with the core export pipeline.
     */
    void elements(List<BookElement> elements);

    /**
     * Like elements(List), with the width given explicitly.
     */
    void elements(List<BookElement> elements, int width);

    String item(ItemStack stack, int size);

    String texture(ResourceLocation texture);

    String href(String entryId);

    String anchorId(String anchor);

    String color(String key);

    String uniqueId(String prefix);
}
