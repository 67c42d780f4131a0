/*
 * Shows a live entity of a given type in a framed view box, with an optional name line and caption
 * below. The entity is built from its type and optional NBT text and cached for the client level
 * it was made in; with no level or a failed build, the box shows a message instead. Each frame
 * fits the entity's bounding box into the view, turns it slowly once it has been left alone for a
 * while, and draws it with its own angles reset and restored around the draw. A click starts a
 * hold, and drags forwarded by the container turn and tilt the view.
 */
package fr.talveno.bookwright.client.doc.el;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import fr.talveno.bookwright.api.client.BookElement;
import fr.talveno.bookwright.api.client.PageContext;
import fr.talveno.bookwright.client.render.Ui;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;

public class EntityElement implements BookElement {
    private final ResourceLocation type;
    private final String nbt;
    private final int viewHeight;
    private final float scaleMul;
    private final boolean rotate;
    private final boolean showName;
    private final String caption;
    /**
     * View angles in degrees; pitch is kept within -60..60 by drags.
     */
    private float yaw;
    private float pitch = -10;
    /**
     * Page time of the last click or drag; starting far in the past lets the auto-turn begin at
     * once.
     */
    private float lastTouch = -1000f;
    /**
     * Yaw at the last touch, the base the auto-turn counts from.
     */
    private float touchYaw;
    /**
     * Cached entity and the level it was built in; error holds the message from the last failed
     * build.
     */
    private Entity entity;
    private ClientLevel entityLevel;
    private String error;

    public EntityElement(ResourceLocation type, String nbt, int viewHeight, float scale,
                         float yaw, boolean rotate, boolean showName, String caption) {
        this.type = type;
        this.nbt = nbt;
        // Zero or negative sizes fall back to a 90-pixel view and scale 1.
        this.viewHeight = viewHeight <= 0 ? 90 : viewHeight;
        this.scaleMul = scale <= 0 ? 1f : scale;
        this.yaw = yaw;
        this.touchYaw = yaw;
        this.rotate = rotate;
        this.showName = showName;
        this.caption = caption;
    }

    private Entity entity() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            entity = null;
            entityLevel = null;
            return null;
        }
        // Reused only in the same level; after a level change, or while creation keeps failing,
        // the build runs again.
        if (entity != null && entityLevel == level) return entity;

        entityLevel = level;
        entity = null;
        // Cleared so a new build starts without the old message.
        error = null;
        if (EntityType.m_20632_(type.toString()).isEmpty()) {
            error = "Unknown entity: " + type;
            return null;
        }
        try {
            // Blank NBT gives an empty tag; parse errors land in the catch below and are shown in
            // the box.
            CompoundTag tag = nbt == null || nbt.isBlank() ? new CompoundTag()
                    : TagParser.m_129359_(nbt);
            // The id is set from the element's type, replacing any id in the NBT.
            tag.m_128359_("id", type.toString());
            entity = EntityType.m_20645_(tag, level, found -> found);
            if (entity == null) error = "Cannot create entity " + type;
        } catch (Exception e) {
            error = "Invalid entity NBT: " + e.getMessage();
        }
        return entity;
    }

    private int captionHeight() {
        // Each text line below the view takes 11 pixels.
        return (showName ? 11 : 0) + (caption != null && !caption.isEmpty() ? 11 : 0);
    }

    @Override public int height(PageContext ctx, int width) {
        // The 6 extra pixels cover the 2-pixel gap above the text lines and spacing below.
        return viewHeight + captionHeight() + 6;
    }

    @Override public void render(PageContext ctx, GuiGraphics g, int x, int y, int width, int mouseX, int mouseY) {
        Entity e = entity();
        g.m_280509_(x, y, x + width, y + viewHeight, ctx.color("panel_border"));
        g.m_280509_(x + 1, y + 1, x + width - 1, y + viewHeight - 1, ctx.color("structure_background"));

        if (e == null) {
            String msg = error != null ? error : Component.m_237115_("bookwright.entity.no_world").getString();
            g.m_280137_(ctx.font(), Ui.ellipsize(ctx.font(), msg, width - 8),
                    x + width / 2, y + viewHeight / 2 - 4, error != null ? ctx.color("error") : ctx.color("text_muted"));
        } else {
            float t = ctx.time();
            // After 60 time units with no touch the yaw grows 1.2 per unit from touchYaw, so it
            // starts turning without a jump: touched at 100, at 170 the yaw is touchYaw + 12.
            if (rotate && !ctx.reducedMotion() && t - lastTouch > 60) {
                yaw = touchYaw + (t - lastTouch - 60) * 1.2f;
            }
            e.f_19797_ = (int) t;            // animate on the page clock, not the world's
            float bbH = Math.max(0.3f, e.m_20206_());
            float bbW = Math.max(0.3f, e.m_20205_());
            // Scale that fits the box with 10 pixels of margin each side, width weighted by 1.6,
            // e.g. view 90, width 120, box 1.8 x 0.6: min(70/1.8, 100/0.96) = 38.9.
            float fit = Math.min((viewHeight - 20) / bbH, (width - 20) / (bbW * 1.6f)) * scaleMul;
            int cx = x + width / 2;
            // Base point sits 10 pixels above the bottom, raised by half the unused height; in the
            // example 70 - 1.8 * 38.9 is about 0, so it stays at y + 80.
            int cy = y + viewHeight - 10 - (int) ((viewHeight - 20 - bbH * fit) / 2f);
            g.m_280588_(x + 1, y + 1, x + width - 1, y + viewHeight - 1);
            drawEntity(g, cx, cy, fit, yaw, pitch, e);
            g.m_280618_();
        }

        int yy = y + viewHeight + 2;
        // The name line needs an entity, but its 11 pixels are reserved either way.
        if (showName && e != null) {
            g.m_280653_(ctx.font(), e.m_5446_(), x + width / 2, yy, ctx.color("heading3"));
            yy += 11;
        }
        if (caption != null && !caption.isEmpty()) {
            g.m_280137_(ctx.font(), caption, x + width / 2, yy, ctx.color("text_muted"));
        }
        // Only living entities get the hover tooltip of name and health.
        if (Ui.inside(mouseX, mouseY, x, y, width, viewHeight) && e instanceof LivingEntity living) {
            ctx.hoverText(List.of(e.m_5446_(),
                    Component.m_237113_("♥ " + (int) living.m_21233_()).m_130938_(s -> s.m_178520_(0xFF6060))));
        }
    }

    /** Draws the entity at the given screen position, scale and rotation. */
    private static void drawEntity(GuiGraphics g, int x, int y, float scale, float yaw, float pitch, Entity entity) {
        // Pushed here and popped near the end, so the move, scale and turns stay local to this
        // draw.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 150);
        g.m_280168_().m_252931_(new Matrix4f().scaling(scale, scale, -scale));
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(180));
        g.m_280168_().m_252781_(Axis.f_252529_.m_252977_(pitch));
        g.m_280168_().m_252781_(Axis.f_252436_.m_252977_(yaw));

        // The entity's own angles are saved, zeroed for the draw and restored after, so only the
        // view's yaw and pitch turn it.
        float oldYRot = entity.m_146908_();
        float oldXRot = entity.m_146909_();
        entity.m_146922_(0);
        entity.m_146926_(0);
        if (entity instanceof LivingEntity living) {
            living.f_20883_ = 0;
            living.f_20884_ = 0;
            living.f_20885_ = 0;
            living.f_20886_ = 0;
        }
        Lighting.m_166384_();
        EntityRenderDispatcher dispatcher = Minecraft.m_91087_().m_91290_();
        // Switched off for the draw and back on afterwards.
        dispatcher.m_114468_(false);
        try {
            RenderSystem.runAsFancy(() ->
                    dispatcher.m_114384_(entity, 0, 0, 0, 0, 1, g.m_280168_(), g.m_280091_(), 0xF000F0));
        } catch (Exception ignored) {
            // A failing renderer leaves the view empty
        }
        g.m_280262_();
        dispatcher.m_114468_(true);
        entity.m_146922_(oldYRot);
        entity.m_146926_(oldXRot);
        g.m_280168_().m_85849_();
        Lighting.m_84931_();
        RenderSystem.clear(256, Minecraft.f_91002_);
    }

    @Override public boolean mouseClicked(PageContext ctx, double mouseX, double mouseY, int button, int x, int y, int width) {
        if (Ui.inside(mouseX, mouseY, x, y, width, viewHeight)) {
            // A click starts the 60-unit pause again and rebases the auto-turn on the current yaw.
            lastTouch = ctx.time();
            touchYaw = yaw;
            return true;
        }
        return false;
    }

    @Override public boolean mouseDragged(PageContext ctx, double mouseX, double mouseY, int button,
                                          double dx, double dy, int x, int y, int width) {
        // No box check here; containers send drags only to the child that took the click. A drag
        // of dx 10, dy 10 turns yaw by -16 and pitch by -12.
        yaw -= (float) dx * 1.6f;
        pitch = Math.max(-60, Math.min(60, pitch - (float) dy * 1.2f));
        lastTouch = ctx.time();
        touchYaw = yaw;
        return true;
    }

    @Override public void collectText(StringBuilder out) {
        // Only the caption goes into the text, not the entity name.
        if (caption != null) out.append(caption).append('\n');
    }
}
