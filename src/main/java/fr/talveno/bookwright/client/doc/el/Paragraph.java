/*
 * Wraps one RichText as a page element. Its height is the text's wrapped height plus trailing
 * spacing. Rendering resolves colorKey through the theme and passes it to the text with the
 * alignment. A left click follows any link under the cursor, and text collection and HTML export
 * emit the plain text or a styled p tag.
 */
package fr.talveno.bookwright.client.doc.el;

import fr.talveno.bookwright.api.client.BookElement;
import fr.talveno.bookwright.api.client.HtmlOutput;
import fr.talveno.bookwright.api.client.PageContext;
import fr.talveno.bookwright.client.doc.RichText;

import net.minecraft.client.gui.GuiGraphics;

/** A block of styled text. */
public class Paragraph implements BookElement {

    protected final RichText text;
    protected final RichText.Align align;
    protected final String colorKey;
    protected final int spacing;

    public Paragraph(RichText text, RichText.Align align) {
        // Defaults to the theme's "text" colour key and 4 pixels of spacing. That same "text" key
        // makes HTML export leave out an inline colour.
        this(text, align, "text", 4);
    }

    public Paragraph(RichText text, RichText.Align align, String colorKey, int spacing) {
        this.text = text;
        this.align = align;
        this.colorKey = colorKey;
        this.spacing = spacing;
    }

    public RichText text() { return text; }

    @Override
    public int height(PageContext ctx, int width) {
        // Spacing is only added to the reported height, never drawn, so it becomes the gap before
        // the next element.
        return text.height(ctx, width) + spacing;
    }

    @Override
    public void render(PageContext ctx, GuiGraphics g, int x, int y, int width, int mouseX, int mouseY) {
        text.render(ctx, g, x, y, width, ctx.color(colorKey), ctx.textShadow(), align, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(PageContext ctx, double mouseX, double mouseY, int button, int x, int y, int width) {
        // Only button 0 follows links; other buttons return false and leave the click unhandled.
        if (button != 0) return false;
        // The hit test uses the same position, width and alignment as render, so it finds the link
        // drawn under the cursor.
        String link = text.linkAt(ctx, mouseX, mouseY, x, y, width, align);
        if (link != null) {
            ctx.navigate(link);
            return true;
        }
        return false;
    }

    @Override
    public void collectText(StringBuilder out) {
        out.append(text.plainText()).append('\n');
    }

    @Override
    public void exportHtml(HtmlOutput out) {
        // The default "text" key adds no colour rule. Any other key is resolved through the output
        // into an inline CSS colour after the alignment rule.
        String style = Html.align(align) + ("text".equals(colorKey) ? "" : "color:" + out.color(colorKey) + ";");
        out.html("<p class=\"p\"" + Html.attr("style", style) + ">" + text.html(out) + "</p>");
    }
}
