/*
 * Shows one image block at a time from a list, with previous/next buttons, a row of position
 * markers and an optional centred caption. Unless the page asks for reduced motion, it moves on to
 * the next image by itself once every interval time units. height, render and mouseClicked all lay
 * out from the tallest image at width - 28, which leaves 14 pixels on each side for the 12-wide
 * buttons, so the buttons and markers stay put as images change. Manual clicks and auto-advance
 * share index and lastChange, so a click restarts the auto-advance countdown.
 */
package fr.talveno.bookwright.client.doc.el;

import fr.talveno.bookwright.api.client.BookElement;
import fr.talveno.bookwright.api.client.HtmlOutput;
import fr.talveno.bookwright.api.client.PageContext;
import fr.talveno.bookwright.client.doc.RichText;
import fr.talveno.bookwright.client.render.Ui;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Carousel of image blocks that auto-advances over time. */
public class Gallery implements BookElement {

    private final List<ImageElement> images;
    private final int interval;
    private final RichText caption;
    /**
     * Current image position; every update keeps it in 0..size-1, and reads still take it modulo
     * size.
     */
    private int index;
    /**
     * ctx.time() value at the last image change, whether automatic or clicked; starts at 0.
     */
    private float lastChange;

    public Gallery(List<ImageElement> images, int interval, RichText caption) {
        this.images = images;
        this.interval = interval;
        this.caption = caption;
    }

    /**
     * Tallest image block at the inner width; this fixed box height keeps the markers and caption
     * from jumping when images differ in size.
     */
    private int maxImageHeight(PageContext ctx, int width) {
        int h = 0;
        for (ImageElement i : images) h = Math.max(h, i.height(ctx, width - 28));
        return h;
    }

    @Override
    public int height(PageContext ctx, int width) {
        if (images.isEmpty()) return 0;
        // The 8 covers the marker row, drawn at ih+2..ih+4, and the gap before the caption at
        // ih+8; the final 4 is trailing space.
        int h = maxImageHeight(ctx, width) + 8;
        if (caption != null && !caption.isEmpty()) h += caption.height(ctx, width) + 2;
        return h + 4;
    }

    @Override
    public void render(PageContext ctx, GuiGraphics g, int x, int y, int width, int mouseX, int mouseY) {
        if (images.isEmpty()) return;
        // Advances once more than interval has passed since lastChange; e.g. interval 40 and
        // lastChange 100: at time 141 the index moves on and lastChange becomes 141. An interval
        // of 0 or less turns auto-advance off.
        if (interval > 0 && !ctx.reducedMotion() && ctx.time() - lastChange > interval) {
            index = (index + 1) % images.size();
            lastChange = ctx.time();
        }
        // If the clock reads earlier than lastChange, resetting it restarts the countdown; without
        // this the gallery would not advance until time caught up again.
        if (lastChange > ctx.time()) lastChange = ctx.time();
        int ih = maxImageHeight(ctx, width);
        ImageElement img = images.get(index % images.size());
        int h = img.height(ctx, width - 28);
        // Centres the image vertically in the ih box; e.g. ih 80 and h 50 draw it 15 pixels down.
        img.render(ctx, g, x + 14, y + (ih - h) / 2, width - 28, mouseX, mouseY);
        if (images.size() > 1) {
            // The buttons sit at the left and right edges, centred on the image box; mouseClicked
            // tests these same rectangles.
            Ui.button(ctx, g, x, y + ih / 2 - 8, 12, 16, Component.m_237113_("‹"), true, false, mouseX, mouseY);
            Ui.button(ctx, g, x + width - 12, y + ih / 2 - 8, 12, 16, Component.m_237113_("›"), true, false, mouseX, mouseY);
            // One marker per image, each 4 wide and 6 apart, centred as a row: 5 images take 30
            // pixels, starting at x + (width - 30) / 2.
            int dots = images.size() * 6;
            int dx = x + (width - dots) / 2;
            for (int i = 0; i < images.size(); i++) {
                g.m_280509_(dx + i * 6, y + ih + 2, dx + i * 6 + 4, y + ih + 4,
                        i == index ? ctx.accent() : ctx.color("progress_background"));
            }
        }
        if (caption != null && !caption.isEmpty()) {
            caption.render(ctx, g, x, y + ih + 8, width, ctx.color("text_muted"), ctx.textShadow(),
                    RichText.Align.CENTER, mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(PageContext ctx, double mouseX, double mouseY, int button, int x, int y, int width) {
        if (images.isEmpty()) return false;
        int ih = maxImageHeight(ctx, width);
        if (images.size() > 1 && Ui.inside(mouseX, mouseY, x, y + ih / 2 - 8, 12, 16)) {
            // floorMod wraps back from 0 to size-1, where plain % would give -1.
            index = Math.floorMod(index - 1, images.size());
            // Resetting lastChange after a manual step gives the new image a full interval before
            // auto-advance.
            lastChange = ctx.time();
            ctx.playClick();
            return true;
        }
        if (images.size() > 1 && Ui.inside(mouseX, mouseY, x + width - 12, y + ih / 2 - 8, 12, 16)) {
            index = (index + 1) % images.size();
            lastChange = ctx.time();
            ctx.playClick();
            return true;
        }
        ImageElement img = images.get(index % images.size());
        int h = img.height(ctx, width - 28);
        // Clicks outside the buttons go to the current image at the same offset render used, so
        // its link and caption links work.
        return img.mouseClicked(ctx, mouseX, mouseY, button, x + 14, y + (ih - h) / 2, width - 28);
    }

    @Override
    public void collectText(StringBuilder out) {
        // Only the gallery's own caption is collected; the images' captions are not.
        if (caption != null) out.append(caption.plainText()).append('\n');
    }

    @Override
    public void exportHtml(HtmlOutput out) {
        out.html("<div class=\"gallery\">");
        // Every image is exported in order inside one gallery div, not just the current one.
        for (ImageElement img : images) img.exportHtml(out);
        out.html("</div>");
        if (caption != null && !caption.isEmpty()) {
            out.html("<div class=\"caption\" style=\"text-align:center\">" + caption.html(out) + "</div>");
        }
    }
}
