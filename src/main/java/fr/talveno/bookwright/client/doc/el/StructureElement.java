/*
 * Shows a block structure in a rotatable viewport, with optional layer controls, annotation
 * markers, a caption and a material list. The definition is fetched lazily once, and that first
 * fetch seeds yaw, pitch and zoom from the constructor overrides or the definition's own values.
 * render frames the viewport, draws every visible block through a pose built from yaw, pitch and
 * zoom, and projects annotation anchors through that same pose to place the marker dots. Caption
 * and material slots then go below, in the same layout that height adds up. The mouse handlers
 * change the shared view, layer and touch-time fields, and render reads them on the next frame to
 * resume auto-rotation.
 */
package fr.talveno.bookwright.client.doc.el;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import fr.talveno.bookwright.api.client.BookElement;
import fr.talveno.bookwright.api.client.HtmlOutput;
import fr.talveno.bookwright.api.client.PageContext;
import fr.talveno.bookwright.client.book.StructureDef;
import fr.talveno.bookwright.client.render.Ui;
import fr.talveno.bookwright.client.util.BlockSpec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Rotatable structure showcase: drag to orbit, shift-scroll to zoom, right-click to
 * reset the view; optional layer controls and material list beneath the viewport.
 */
public class StructureElement implements BookElement {

    /**
     * Side length of each square layer button; buttons are spaced BTN + 2 apart, and render and
     * mouseClicked must use the same offsets.
     */
    private static final int BTN = 12;

    /**
     * Read at most once, by def(); later changes in what the supplier returns are not picked up.
     */
    private final Supplier<StructureDef> source;
    private final String ref;
    /**
     * Each override is nullable, and null means the definition's own value is used; the getters
     * and the right-click reset check the override first.
     */
    private final Integer heightOverride;
    private final Float yawOverride;
    private final Float pitchOverride;
    private final Float zoomOverride;
    private final Boolean rotateOverride;
    private final Boolean materialsOverride;
    private final String caption;

    private StructureDef def;
    /**
     * Kept apart from def so that a null result is cached too and the supplier is not asked again.
     */
    private boolean initialised;

    /** Current layer index, or -1 for all layers. */
    private int layer = -1;

    private float yaw;
    private float pitch;
    private float zoom;
    /**
     * Starting far in the past makes the 60-unit idle check in render pass at once, so
     * auto-rotation runs without waiting for a first interaction.
     */
    private float lastTouch = -1000f;
    /**
     * Yaw at the last interaction; auto-rotation adds to this base, so spinning resumes from where
     * the user left the view.
     */
    private float touchYaw;

    public StructureElement(Supplier<StructureDef> source, String ref, Integer height, Float yaw, Float pitch,
                            Float zoom, Boolean autoRotate, Boolean materials, String caption) {
        this.source = source;
        this.ref = ref;
        this.heightOverride = height;
        this.yawOverride = yaw;
        this.pitchOverride = pitch;
        this.zoomOverride = zoom;
        this.rotateOverride = autoRotate;
        this.materialsOverride = materials;
        this.caption = caption;
    }

    /**
     * If the supplier returns null, the overrides are never applied and yaw, pitch and zoom stay
     * 0; every caller then takes its null branch.
     */
    private StructureDef def() {
        if (!initialised) {
            initialised = true;
            def = source.get();
            if (def != null) {
                yaw = yawOverride != null ? yawOverride : def.yaw;
                pitch = pitchOverride != null ? pitchOverride : def.pitch;
                zoom = zoomOverride != null ? zoomOverride : def.zoom;
                touchYaw = yaw;
            }
        }
        return def;
    }

    private int viewHeight() {
        var s = def();
        // Falls back to 80 pixels when there is no definition and no override.
        return heightOverride != null ? heightOverride : s == null ? 80 : s.viewHeight;
    }

    private boolean autoRotate() {
        return rotateOverride != null ? rotateOverride : def() != null && def().autoRotate;
    }

    private boolean showMaterials() {
        return materialsOverride != null ? materialsOverride : def() != null && def().showMaterials;
    }

    private boolean showLayers() {
        // A single-layer structure gets no layer controls, because there would be nothing to step
        // through.
        return def() != null && def().showLayers && def().sizeY > 1;
    }

    /**
     * Counts the blocks in the visible layer, or in all layers when layer is -1. Callers reach
     * this only after a null check on def(). LinkedHashMap keeps the groups in order of first
     * appearance, and int[1] is a mutable counter the lambda can bump.
     */
    private List<ItemStack> materials(float time) {
        var counts = new LinkedHashMap<String, int[]>();
        var specs = new LinkedHashMap<String, BlockSpec>();
        for (var p : def().blocks) {
            if (layer >= 0 && p.pos().m_123342_() != layer) continue;
            // Concrete blocks are keyed by registry id so identical entries merge; tags and lists keep their raw spec.
            String key = p.block().raw();
            // cycle(0) resolves a spec to its first state only to pick the grouping key. Two plain
            // specs written differently but resolving to the same block share one registry id and
            // merge; specs with '#' or starting with '[' stay grouped by their raw text.
            var s = p.block().cycle(0);
            if (s != null && !p.block().raw().contains("#") && !p.block().raw().startsWith("[")) {
                key = String.valueOf(BuiltInRegistries.f_256975_.m_7981_(s.m_60734_()));
            }
            counts.computeIfAbsent(key, k -> new int[1])[0]++;
            specs.putIfAbsent(key, p.block());
        }
        var out = new ArrayList<ItemStack>();
        counts.forEach((entryKey, n) -> {
            // Each group shows the first spec seen under its key, cycled at the current time so
            // tag and list entries animate. Groups that resolve to no state or an empty stack are
            // dropped.
            var state = specs.get(entryKey).cycle(time);
            ItemStack stack = state == null ? ItemStack.f_41583_
                    : new ItemStack(state.m_60734_().m_5456_());
            if (stack.m_41619_()) return;
            // Air has no item to show.
            if (stack.m_150930_(Items.f_41852_)) return;
            // Counts above 4096 are shown as 4096.
            stack.m_41764_(Math.min(n[0], 4096));
            out.add(stack);
        });
        return out;
    }

    private int perRow(int width) {
        // Each slot is 20 pixels wide after a 4-pixel margin, with at least one per row; e.g.
        // width 120 gives 116 / 20 = 5 per row.
        return Math.max(1, (width - 4) / 20);
    }

    /**
     * A 12-pixel label plus 20 pixels per row of slots, matching render's yy += 12 and 20-pixel
     * rows; e.g. 7 materials at width 120 gives 5 per row, 2 rows, 52 pixels.
     */
    private int materialsHeight(int width) {
        if (!showMaterials()) return 0;
        int n = materials(0f).size();
        if (n == 0) return 0;
        int rows = (n + perRow(width) - 1) / perRow(width);
        return 12 + rows * 20;
    }

    @Override
    public int height(PageContext ctx, int width) {
        var s = def();
        // && binds tighter than ||, so this is null or (error and no blocks); a definition with an
        // error but some blocks still renders normally.
        if (s == null || s.error != null && s.blocks.isEmpty()) return 20;
        // Viewport, a 4-pixel gap, the materials area, 11 pixels for a non-empty caption and a
        // 6-pixel bottom margin; render places content in the same order.
        int h = viewHeight() + 4 + materialsHeight(width);
        if (caption != null && !caption.isEmpty()) h += 11;
        return h + 6;
    }

    @Override
    public void render(PageContext ctx, GuiGraphics g, int x, int y, int width, int mouseX, int mouseY) {
        var s = def();
        if (s == null || s.error != null && s.blocks.isEmpty()) {
            String msg = s == null ? "Unknown structure: " + ref : s.error;
            new Simple.Error(msg).render(ctx, g, x, y, width, mouseX, mouseY);
            return;
        }
        float t = ctx.time();
        // After 60 time units without interaction, yaw is recomputed from touchYaw rather than
        // incremented, so it depends only on time. E.g. a touch at t=100 gives yaw = touchYaw + 40
        // * 0.6 = touchYaw + 24 at t=200.
        if (autoRotate() && !ctx.reducedMotion() && t - lastTouch > 60f) {
            yaw = touchYaw + (t - lastTouch - 60f) * 0.6f;
        }
        int vh = viewHeight();
        g.m_280509_(x, y, x + width, y + vh, ctx.color("panel_border"));
        g.m_280509_(x + 1, y + 1, x + width - 1, y + vh - 1, ctx.color("structure_background"));
        int grid = ctx.color("structure_grid");
        // The grid is drawn only when the colour's top byte is non-zero, with lines every 12
        // pixels starting 8 pixels in.
        if ((grid >>> 24) != 0) {
            for (int gx = x + 8; gx < x + width - 1; gx += 12)
                g.m_280509_(gx, y + 1, gx + 1, y + vh - 1, grid);
            for (int gy = y + 8; gy < y + vh - 1; gy += 12)
                g.m_280509_(x + 1, gy, x + width - 1, gy + 1, grid);
        }

        // Blocks get the area inside the 1-pixel frame; the returned list gives a screen position
        // for each annotation that passes the layer filter.
        List<float[]> projected = renderBlocks(g, x + 1, y + 1, width - 2, vh - 2, t);

        // Layer controls overlay the top-left corner.
        if (showLayers()) {
            // Buttons are step up, step down and show all; the third is drawn as selected while
            // layer is -1.
            String[] labels = {"▲", "▼", "■"};
            for (int i = 0; i < 3; i++) {
                int bx = x + 3 + i * (BTN + 2);
                Ui.button(ctx, g, bx, y + 3, BTN, BTN, Component.m_237113_(labels[i]),
                        true, i == 2 && layer < 0, mouseX, mouseY);
            }
            // Layers are stored 0-based and shown 1-based, out of sizeY.
            String label = layer < 0 ? Component.m_237115_("bookwright.structure.all_layers").getString()
                    : Component.m_237110_("bookwright.structure.layer", layer + 1, s.sizeY).getString();
            g.m_280056_(ctx.font(), label, x + 3 + 3 * (BTN + 2) + 3, y + 5, ctx.color("heading1"), true);
        }
        // Size badge overlays the top-right corner.
        if (s.sizeX > 1 || s.sizeY > 1 || s.sizeZ > 1) {
            String size = s.sizeX + "×" + s.sizeY + "×" + s.sizeZ;
            // Right-aligned 4 pixels from the edge by measuring the string's width.
            g.m_280056_(ctx.font(), size, x + width - 4 - ctx.font().m_92895_(size), y + 5, ctx.color("text_muted"), true);
        }
        // Hint along the bottom edge while hovered.
        boolean hover = Ui.inside(mouseX, mouseY, x, y, width, vh);
        if (hover) {
            Component hint = Component.m_237115_("bookwright.structure.hint");
            g.m_280056_(ctx.font(), Ui.ellipsize(ctx.font(), hint.getString(), width - 8),
                    x + 4, y + vh - 11, ctx.color("text_muted"), false);
        }

        // Annotation dots and tooltips.
        for (int i = 0; i < projected.size(); i++) {
            var pr = projected.get(i);
            var a = s.annotations.get((int) pr[2]);
            int ax = Math.round(pr[0]);
            int ay = Math.round(pr[1]);
            // Anchors that project outside the viewport, less a 2-pixel inset, get no dot or
            // tooltip.
            if (!Ui.inside(ax, ay, x + 2, y + 2, width - 4, vh - 4)) continue;
            // The push and pop pair keeps the depth translation from leaking into later drawing.
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0, 0, 450);
            // The pulse ranges from 0.5 to 1.0, so the radius rounds to 2 or 3; adding i to the
            // phase keeps the dots from pulsing in step.
            float pulse = ctx.reducedMotion() ? 1f : (float) (0.75 + 0.25 * Math.sin(t * 0.2 + i));
            int r = Math.round(3 * pulse);
            g.m_280509_(ax - r, ay - r, ax + r + 1, ay + r + 1, 0xFF000000);
            g.m_280509_(ax - r + 1, ay - r + 1, ax + r, ay + r, a.color());
            g.m_280168_().m_85849_();
            // The hover area is an 11 by 11 square centred on the dot.
            if (Ui.inside(mouseX, mouseY, ax - 5, ay - 5, 11, 11))
                ctx.hoverText(List.of(Component.m_237113_(a.text())));
        }

        // Caption and material bar below the viewport.
        int yy = y + vh + 4;
        if (caption != null && !caption.isEmpty()) {
            g.m_280137_(ctx.font(), caption, x + width / 2, yy, ctx.color("text_muted"));
            yy += 11;
        }
        if (showMaterials()) {
            List<ItemStack> mats = materials(t);
            if (!mats.isEmpty()) {
                g.m_280614_(ctx.font(), Component.m_237115_("bookwright.structure.materials"),
                        x + 2, yy, ctx.color("heading3"), false);
                yy += 12;
                int per = perRow(width);
                for (int i = 0; i < mats.size(); i++) {
                    // Slots fill left to right, per to a row, on a 20-pixel grid.
                    Ui.slot(ctx, g, mats.get(i), x + 3 + (i % per) * 20, yy + (i / per) * 20, mouseX, mouseY);
                }
            }
        }
    }

    private List<float[]> renderBlocks(GuiGraphics g, int x, int y, int w, int h, float time) {
        var s = def();
        Minecraft mc = Minecraft.m_91087_();
        float extent = (float) Math.sqrt(s.sizeX * s.sizeX + s.sizeY * s.sizeY + s.sizeZ * s.sizeZ);
        // Fits the structure's diagonal into the smaller viewport side at 90 percent, then applies
        // zoom. E.g. a 3x3x3 structure has extent about 5.196, so a 118x78 area gives 78 / 5.196 *
        // 0.9, about 13.5 pixels per block at zoom 1.
        float scale = Math.min(w, h) / Math.max(1f, extent) * 0.9f * zoom;

        List<float[]> projected = new ArrayList<>();
        g.m_280262_();
        g.m_280588_(x, y, x + w, y + h);
        PoseStack ps = g.m_280168_();
        ps.m_85836_();
        // Centres the pose on the viewport, 4 pixels below the middle.
        ps.m_252880_(x + w / 2f, y + h / 2f + 4f, 150f);
        // Y is negated because GUI y grows downward, so world-up draws up on screen.
        ps.m_85841_(scale, -scale, scale);
        ps.m_252781_(Axis.f_252529_.m_252977_(pitch));
        ps.m_252781_(Axis.f_252436_.m_252977_(yaw));
        // Shifts by half the size so the structure's centre sits at the origin, and the pitch and
        // yaw rotations orbit its middle.
        ps.m_252880_(-s.sizeX / 2f, -s.sizeY / 2f, -s.sizeZ / 2f);

        Lighting.m_84931_();
        var buffers = g.m_280091_();
        for (var p : s.blocks) {
            if (layer >= 0 && p.pos().m_123342_() != layer) continue;
            BlockState state = p.block().cycle(time);
            if (state == null || state.m_60795_()) continue;
            ps.m_85836_();
            ps.m_252880_(p.pos().m_123341_(), p.pos().m_123342_(), p.pos().m_123343_());
            // An exception from one block skips only that block; the others still draw.
            try {
                mc.m_91289_().m_110912_(state, ps, buffers, 0xF000F0, OverlayTexture.f_118083_);
            } catch (Exception ignored) {
            }
            ps.m_85849_();
        }
        buffers.m_109911_();

        // Project annotation anchors through the current pose into screen space.
        Matrix4f matrix = new Matrix4f(ps.m_85850_().m_252922_());
        for (int i = 0; i < s.annotations.size(); i++) {
            var a = s.annotations.get(i);
            if (layer >= 0 && a.pos().m_123342_() != layer) continue;
            var v = new Vector4f(a.pos().m_123341_() + 0.5f, a.pos().m_123342_() + 0.5f,
                    a.pos().m_123343_() + 0.5f, 1f);
            matrix.transform(v);
            // Stores the original index i, not the filtered position, so render looks up the right
            // annotation when a layer is selected.
            projected.add(new float[]{v.x(), v.y(), i});
        }
        ps.m_85849_();
        g.m_280618_();
        RenderSystem.clear(256, Minecraft.f_91002_);
        return projected;
    }

    @Override
    public boolean mouseClicked(PageContext ctx, double mouseX, double mouseY, int button, int x, int y, int width) {
        var s = def();
        // Unlike render, any definition with no blocks ignores clicks, even one without an error.
        if (s == null || s.blocks.isEmpty()) return false;
        if (showLayers()) {
            for (int i = 0; i < 3; i++) {
                int bx = x + 3 + i * (BTN + 2);
                if (Ui.inside(mouseX, mouseY, bx, y + 3, BTN, BTN)) {
                    // Show-all resets to -1. From show-all, up goes to layer 0 and down to the top
                    // layer; otherwise the step wraps with floorMod. E.g. with sizeY 4, up from 3
                    // goes to 0 and down from 0 goes to 3.
                    if (i == 2) layer = -1;
                    else if (layer < 0) layer = i == 0 ? 0 : s.sizeY - 1;
                    else layer = Math.floorMod(layer + (i == 0 ? 1 : -1), s.sizeY);
                    ctx.playClick();
                    return true;
                }
            }
        }
        if (Ui.inside(mouseX, mouseY, x, y, width, viewHeight())) {
            // Right button restores the initial view; lastTouch goes back to -1000 so
            // auto-rotation resumes at once.
            if (button == 1) {
                yaw = yawOverride != null ? yawOverride : s.yaw;
                pitch = pitchOverride != null ? pitchOverride : s.pitch;
                zoom = zoomOverride != null ? zoomOverride : s.zoom;
                lastTouch = -1000f;
                touchYaw = yaw;
                return true;
            }
            // Any other click inside the viewport records the time, which holds auto-rotation off
            // for 60 units.
            lastTouch = ctx.time();
            touchYaw = yaw;
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(PageContext ctx, double mouseX, double mouseY, int button,
                                double dx, double dy, int x, int y, int width) {
        if (def() == null) return false;
        // No hit test is done here. Yaw turns 1.6 degrees per pixel of drag, and pitch 1.2 degrees
        // per pixel, limited to ±89.
        yaw += (float) dx * 1.6f;
        pitch = Math.max(-89f, Math.min(89f, pitch + (float) dy * 1.2f));
        lastTouch = ctx.time();
        touchYaw = yaw;
        return true;
    }

    @Override
    public boolean mouseScrolled(PageContext ctx, double mouseX, double mouseY, double delta,
                                 int x, int y, int width) {
        if (def() == null || !Ui.inside(mouseX, mouseY, x, y, width, viewHeight()) || !Screen.m_96638_()) return false;
        // Each notch multiplies or divides zoom by 1.12, kept between 0.3 and 5; e.g. 1 becomes
        // 1.12 and then 1.2544.
        zoom = Math.max(0.3f, Math.min(5f, zoom * (delta > 0 ? 1.12f : 1 / 1.12f)));
        return true;
    }

    @Override
    public void collectText(StringBuilder out) {
        // Appends the definition's title and the caption, each on its own line, when present.
        if (def() != null && def().title != null) out.append(def().title).append('\n');
        if (caption != null) out.append(caption).append('\n');
    }

    @Override
    public void exportHtml(HtmlOutput out) {
        // Export the view as a picture, then list the annotations with their positions.
        out.picture(this);
        var s = def();
        if (s == null || s.annotations.isEmpty()) return;
        var sb = new StringBuilder("<ul class=\"anno\">");
        for (var a : s.annotations) {
            // The colour is masked to its low 24 bits and written as six hex digits. The text is
            // escaped through out.escape; the coordinates are plain integers.
            sb.append("<li><span style=\"color:#").append(String.format("%06X", a.color() & 0xFFFFFF))
                    .append("\">■</span> ").append(out.escape(a.text()))
                    .append(" <small>(").append(a.pos().m_123341_()).append(", ")
                    .append(a.pos().m_123342_()).append(", ").append(a.pos().m_123343_())
                    .append(")</small></li>");
        }
        out.html(sb.append("</ul>").toString());
    }
}
