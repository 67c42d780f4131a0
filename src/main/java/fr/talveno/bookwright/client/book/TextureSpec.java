package fr.talveno.bookwright.client.book;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;

import fr.talveno.bookwright.client.util.Colors;
import fr.talveno.bookwright.client.util.J;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * A texture reference with a scaling/slicing strategy. Parses from either a bare texture id or
 * a descriptor object:
 *
 * <pre>{@code
 * "texture": "namespace:path/to/texture.png"        // plain image, full-region draw
 * "texture": {
 *   "texture": "namespace:path/to/sheet.png",
 *   "mode": "stretch" | "tile" | "nine_slice",
 *   "slice": 4,                       // nine_slice corner size (border thickness) in px
 *   "texture_width": 256, "texture_height": 256,   // the *sheet* size
 *   "u": 0, "v": 0, "width": 256, "height": 256,   // region on the sheet
 *   "tint": ...                       // optional ARGB multiply
 * }
 * }</pre>
 *
 * <p>Draw calls target raw pixel coordinates inside the {@link GuiGraphics} pose.</p>
 */
public final class TextureSpec {
    public final ResourceLocation texture;
    public final Mode mode;
    public final int slice;
    public final int texW, texH;       // sheet size
    public final int u, v;             // region origin
    public final int regionW, regionH; // region size
    public final int tint;

    public enum Mode { STRETCH, TILE, NINE_SLICE }

    private TextureSpec(ResourceLocation texture, Mode mode, int slice, int texW, int texH,
                        int u, int v, int regionW, int regionH, int tint) {
        this.texture = texture;
        this.mode = mode;
        this.slice = slice;
        this.texW = texW;
        this.texH = texH;
        this.u = u;
        this.v = v;
        this.regionW = regionW;
        this.regionH = regionH;
        this.tint = tint;
    }

    /** Parses a descriptor; returns null when the element is absent or unparsable. */
    public static TextureSpec parse(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonPrimitive()) {
            ResourceLocation rl = ResourceLocation.m_135820_(e.getAsString());
            // A bare id assumes a 256x256 sheet drawn whole, stretched and untinted.
            return rl == null ? null : new TextureSpec(rl, Mode.STRETCH, 0, 256, 256, 0, 0, 256, 256, 0xFFFFFFFF);
        }
        if (!e.isJsonObject()) return null;
        JsonObject o = e.getAsJsonObject();
        ResourceLocation rl = ResourceLocation.m_135820_(J.str(o, "texture", ""));
        // An empty texture string is rejected explicitly rather than relying on how it parses.
        if (rl == null || J.str(o, "texture", "").isEmpty()) return null;
        // Unknown modes fall back to stretch.
        Mode mode = switch (J.str(o, "mode", "stretch").toLowerCase(Locale.ROOT)) {
            case "tile", "repeat" -> Mode.TILE;
            case "nine_slice", "nineslice", "9slice", "slice" -> Mode.NINE_SLICE;
            default -> Mode.STRETCH;
        };
        int texW = J.integer(o, "texture_width", 256);
        int texH = J.integer(o, "texture_height", 256);
        return new TextureSpec(rl, mode, J.integer(o, "slice", 4),
                texW, texH,
                J.integer(o, "u", 0), J.integer(o, "v", 0),
                J.integer(o, "width", texW), J.integer(o, "height", texH),
                Colors.parse(J.str(o, "tint", null), 0xFFFFFFFF));
    }

    public void draw(GuiGraphics g, int x, int y, int w, int h) {
        // A zero or negative target size draws nothing and leaves the shader colour untouched.
        if (w <= 0 || h <= 0) return;
        // Opaque white means no tint. The ARGB tint 0x80FF0000 gives r 1, g 0, b 0, a about 0.5.
        // The colour is reset to white after drawing.
        boolean tinted = tint != 0xFFFFFFFF;
        if (tinted) g.m_280246_(((tint >> 16) & 0xFF) / 255f, ((tint >> 8) & 0xFF) / 255f,
                (tint & 0xFF) / 255f, ((tint >>> 24) & 0xFF) / 255f);
        // Blending is switched on and left on after the draw.
        RenderSystem.enableBlend();
        switch (mode) {
            case STRETCH -> g.m_280411_(texture, x, y, w, h, u, v, regionW, regionH, texW, texH);
            case TILE -> tile(g, x, y, w, h, u, v, regionW, regionH);
            case NINE_SLICE -> nineSlice(g, x, y, w, h);
        }
        if (tinted) g.m_280246_(1, 1, 1, 1);
    }

    /** Repeating fill of the region, pixel 1:1. */
    private void tile(GuiGraphics g, int x, int y, int w, int h, int tu, int tv, int tw, int th) {
        // A non-positive region would keep the loops below from advancing.
        if (tw <= 0 || th <= 0) return;
        for (int yy = 0; yy < h; yy += th) {
            // The last row and column are clipped, not scaled. With h 40 and th 16 the rows are
            // 16, 16 and 8 px, each taken from the top of the region.
            int ch = Math.min(th, h - yy);
            for (int xx = 0; xx < w; xx += tw) {
                int cw = Math.min(tw, w - xx);
                g.m_280163_(texture, x + xx, y + yy, tu, tv, cw, ch, texW, texH);
            }
        }
    }

    /** 9-slice: corners fixed, edges stretched along their axis, center stretched. */
    private void nineSlice(GuiGraphics g, int x, int y, int w, int h) {
        // The drawn corner size s is capped at half the target so opposite corners never overlap.
        // ss stays the source corner size. For slice 4 into a 6x20 target, s is 3 and each 4x4
        // source corner shrinks to 3x3.
        int s = Math.min(slice, Math.min(w / 2, h / 2));
        int ss = slice;
        int midW = regionW - ss * 2;
        int midH = regionH - ss * 2;
        // corners
        g.m_280411_(texture, x, y, s, s, u, v, ss, ss, texW, texH);
        g.m_280411_(texture, x + w - s, y, s, s, u + regionW - ss, v, ss, ss, texW, texH);
        g.m_280411_(texture, x, y + h - s, s, s, u, v + regionH - ss, ss, ss, texW, texH);
        g.m_280411_(texture, x + w - s, y + h - s, s, s, u + regionW - ss, v + regionH - ss, ss, ss, texW, texH);
        // edges (stretched along their axis)
        g.m_280411_(texture, x + s, y, w - s * 2, s, u + ss, v, midW, ss, texW, texH);
        g.m_280411_(texture, x + s, y + h - s, w - s * 2, s, u + ss, v + regionH - ss, midW, ss, texW, texH);
        g.m_280411_(texture, x, y + s, s, h - s * 2, u, v + ss, ss, midH, texW, texH);
        g.m_280411_(texture, x + w - s, y + s, s, h - s * 2, u + regionW - ss, v + ss, ss, midH, texW, texH);
        // center
        g.m_280411_(texture, x + s, y + s, w - s * 2, h - s * 2, u + ss, v + ss, midW, midH, texW, texH);
    }
}
