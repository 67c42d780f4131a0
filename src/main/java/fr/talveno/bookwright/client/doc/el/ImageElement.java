/*
 * Lays out and draws one image block from a texture. Its size comes from an explicit width/height
 * or the texture's own size times scale, shrunk to fit. It can also have a 2-pixel border panel,
 * frame animation from a vertical strip, a hover tooltip, a clickable link and a centred caption.
 * height, render, mouseClicked and exportHtml all use the single sizing rule in size, so the
 * drawn, hit-tested and exported boxes agree. A missing texture is drawn as a placeholder in game
 * and as an error div in HTML.
 */
package fr.talveno.bookwright.client.doc.el;

import com.mojang.blaze3d.systems.RenderSystem;

import fr.talveno.bookwright.api.client.BookElement;
import fr.talveno.bookwright.api.client.HtmlOutput;
import fr.talveno.bookwright.api.client.PageContext;
import fr.talveno.bookwright.client.doc.RichText;
import fr.talveno.bookwright.client.render.Ui;
import fr.talveno.bookwright.client.util.TextureInfo;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** A block image: scalable, animatable, linkable, with an optional caption. */
public class ImageElement implements BookElement {

    private final ResourceLocation texture;
    private final int width;
    private final int height;
    private final float scale;
    private final RichText caption;
    private final RichText.Align align;
    private final int frames;
    private final int frameTime;
    private final String link;
    private final boolean border;
    private final String tooltip;

    public ImageElement(ResourceLocation texture, int width, int height, float scale,
                        RichText caption, RichText.Align align, int frames, int frameTime,
                        String link, boolean border, String tooltip) {
        this.texture = texture;
        this.width = width;
        this.height = height;
        // A non-positive scale falls back to 1, and frames and frameTime are kept at 1 or more so
        // the divisions by them below never divide by zero.
        this.scale = scale <= 0 ? 1f : scale;
        this.caption = caption;
        this.align = align;
        this.frames = Math.max(1, frames);
        this.frameTime = Math.max(1, frameTime);
        this.link = link;
        this.border = border;
        this.tooltip = tooltip;
    }

    /**
     * Returns {width, height} of the image itself, not counting border or caption.
     */
    private int[] size(int maxWidth) {
        int[] tex = TextureInfo.size(texture);
        // A texture dimension of 0 falls back to 64; the height is one frame of a vertical strip,
        // e.g. a 16x64 texture with 4 frames gives 16x16.
        int tw = tex[0] == 0 ? 64 : tex[0];
        int th = tex[1] == 0 ? 64 : tex[1] / frames;
        int w, h;
        if (width > 0 && height > 0) {
            w = width;
            h = height;
        } else if (width > 0) {
            w = width;
            h = Math.round(w * (th / (float) tw));
        } else if (height > 0) {
            h = height;
            w = Math.round(h * (tw / (float) th));
        } else {
            w = (int) (tw * scale);
            h = (int) (th * scale);
        }
        // Images that are too wide are scaled down keeping their aspect: 300x150 with maxWidth 150
        // becomes 150x75. Narrower images are not enlarged here.
        if (w > maxWidth) {
            h = Math.round(h * (maxWidth / (float) w));
            w = maxWidth;
        }
        // Both stay at least 1, even if maxWidth is 0 or negative.
        return new int[] {Math.max(1, w), Math.max(1, h)};
    }

    private int captionHeight(PageContext ctx, int width) {
        return caption == null || caption.isEmpty() ? 0 : caption.height(ctx, width) + 2;
    }

    @Override
    public int height(PageContext ctx, int maxWidth) {
        // The border takes 2 pixels on each side, so the image gets maxWidth - 4; the 6 is
        // trailing space.
        int[] s = size(maxWidth - (border ? 4 : 0));
        return s[1] + (border ? 4 : 0) + captionHeight(ctx, maxWidth) + 6;
    }

    private int left(int x, int maxWidth, int w) {
        return switch (align) {
            case LEFT -> x;
            case RIGHT -> x + maxWidth - w;
            default -> x + (maxWidth - w) / 2;
        };
    }

    @Override
    public void render(PageContext ctx, GuiGraphics g, int x, int y, int maxWidth, int mouseX, int mouseY) {
        int b = border ? 2 : 0;
        int[] s = size(maxWidth - b * 2);
        // The aligned box includes the border, and the image sits b pixels inside it.
        int ix = left(x, maxWidth, s[0] + b * 2);
        if (!TextureInfo.exists(texture)) {
            g.m_280509_(ix, y, ix + s[0], y + s[1], 0x40FF0000);
            g.m_280137_(ctx.font(), "Missing image", ix + s[0] / 2, y + s[1] / 2 - 9,
                    ctx.color("error"));
            g.m_280137_(ctx.font(), Ui.ellipsize(ctx.font(), texture.toString(), s[0] - 4),
                    ix + s[0] / 2, y + s[1] / 2 + 1, ctx.color("text_muted"));
        } else {
            if (border) {
                Ui.panel(g, ix, y, s[0] + 4, s[1] + 4, ctx.color("panel"), ctx.color("panel_border"));
            }
            int[] tex = TextureInfo.size(texture);
            // The frame changes every frameTime time units: frameTime 5 and 3 frames at time 23
            // give 23 / 5 = 4, and 4 % 3 = 1; reduced motion keeps frame 0.
            int frame = frames > 1 && !ctx.reducedMotion()
                    ? (int) (ctx.time() / frameTime) % frames : 0;
            int frameH = tex[1] / frames;
            RenderSystem.enableBlend();
            // The v offset frame * frameH picks that frame's slice of the strip; blending is
            // switched on only around this draw.
            g.m_280411_(texture, ix + b, y + b, s[0], s[1], 0.0F, frame * frameH, tex[0], frameH, tex[0], tex[1]);
            RenderSystem.disableBlend();
        }
        // Hover covers the image plus border, which is the same area mouseClicked uses for the
        // link.
        boolean hover = Ui.inside(mouseX, mouseY, ix, y, s[0] + b * 2, s[1] + b * 2);
        if (hover && tooltip != null && !tooltip.isEmpty()) {
            ctx.hoverText(List.of(Component.m_237113_(tooltip)));
        }
        if (hover && link != null) {
            Ui.border(g, ix, y, s[0] + b * 2, s[1] + b * 2, ctx.color("link_hover"));
        }
        if (caption != null && !caption.isEmpty()) {
            caption.render(ctx, g, x, y + s[1] + b * 2 + 3, maxWidth,
                    ctx.color("text_muted"), ctx.textShadow(), RichText.Align.CENTER, mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(PageContext ctx, double mouseX, double mouseY, int button, int x, int y, int maxWidth) {
        int b = border ? 2 : 0;
        int[] s = size(maxWidth - b * 2);
        int ix = left(x, maxWidth, s[0] + b * 2);
        // A link on the image is tested first, so caption links only get clicks outside the image
        // box.
        if (link != null && Ui.inside(mouseX, mouseY, ix, y, s[0] + b * 2, s[1] + b * 2)) {
            ctx.navigate(link);
            return true;
        }
        if (caption != null) {
            // The caption position matches render's: 3 pixels below the image and its border.
            String l = caption.linkAt(ctx, mouseX, mouseY, x, y + s[1] + b * 2 + 3,
                    maxWidth, RichText.Align.CENTER);
            if (l != null) {
                ctx.navigate(l);
                return true;
            }
        }
        return false;
    }

    @Override
    public void collectText(StringBuilder out) {
        if (caption != null) out.append(caption.plainText()).append('\n');
    }

    @Override
    public void exportHtml(HtmlOutput out) {
        int b = border ? 2 : 0;
        // Sizes are computed against out.width() and doubled in the markup below.
        int[] s = size(out.width() - b * 2);
        String uri = out.texture(texture);
        StringBuilder sb = new StringBuilder("<figure" + (border ? " class=\"border\"" : "")
                + Html.attr("style", Html.align(align)) + ">");
        String tip = tooltip == null || tooltip.isEmpty() ? "" : " title=\"" + out.escape(tooltip) + "\"";
        String img;
        if (uri == null) {
            img = "<div class=\"error\">Missing image " + out.escape(texture.toString()) + "</div>";
        } else if (frames > 1) {
            // Animated frames become a span with the whole strip as its background, stepped
            // through by a keyframes rule under its own id; 4 frames at frameTime 5 loop every 4 *
            // 5 / 20.0 = 1.0 seconds.
            String id = out.uniqueId("f");
            int w = s[0] * 2;
            int h = s[1] * 2;
            img = "<style>@keyframes " + id + "{to{background-position:0 -" + (h * frames)
                    + "px}}</style><span class=\"anim\"" + tip + " style=\"width:"
                    + w + "px;height:" + h + "px;background-image:url(" + uri
                    + ");background-size:" + w + "px " + (h * frames) + "px;animation:" + id + " "
                    + frames * frameTime / 20.0 + "s steps(" + frames + ") infinite\"></span>";
        } else {
            // The alt text is the caption's plain text, escaped, or empty when there is no
            // caption.
            img = "<img src=\"" + uri + "\" width=\"" + (s[0] * 2) + "\" height=\"" + (s[1] * 2)
                    + "\" alt=\"" + out.escape(caption == null ? "" : caption.plainText())
                    + "\"" + tip + ">";
        }
        // The image is wrapped in a link only when out.href gives a target.
        String href = link == null ? null : out.href(link);
        sb.append(href != null ? "<a href=\"" + href + "\">" + img + "</a>" : img);
        if (caption != null && !caption.isEmpty()) {
            sb.append("<figcaption class=\"caption\">").append(caption.html(out)).append("</figcaption>");
        }
        out.html(sb.append("</figure>").toString());
    }
}
