package fr.talveno.bookwright.client.export;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;

/**
 * Renders UI into an offscreen framebuffer of an exact pixel size and encodes the result as PNG.
 *
 * <p>The projection is set up for the target's GUI size, and the scissor is translated to framebuffer
 * pixels rather than scaled GUI pixels.
 */
public final class Snapshot {
    private Snapshot() {
    }

    /**
     * Draws the UI by {@code draw} at {@code width} by {@code height} GUI units times {@code scale} and
     * returns it as base64 PNG, or null on failure.
     */
    public static String png(int width, int height, int scale, Consumer<GuiGraphics> draw) {
        Minecraft mc = Minecraft.m_91087_();
        // Clamped so the target is at least 1 by 1 pixel when width, height or scale is zero or
        // negative. For example, width 120 at scale 2 gives 240 pixels.
        int pw = Math.max(1, width * scale);
        int ph = Math.max(1, height * scale);
        TextureTarget target = new TextureTarget(pw, ph, true, Minecraft.f_91002_);
        PoseStack modelView = RenderSystem.getModelViewStack();
        // Set only once the projection is backed up and the pose pushed, so finally never pops a
        // pose that was not pushed.
        boolean ortho = false;
        try {
            target.m_83931_(0.0F, 0.0F, 0.0F, 0.0F);
            target.m_83954_(Minecraft.f_91002_);
            target.m_83947_(true);

            // 1:1 with GUI units; far bounds wide enough for the item draw layering
            RenderSystem.backupProjectionMatrix();
            // The projection spans width by height GUI units with y pointing down. The target is
            // scale times larger, so each GUI unit covers scale by scale pixels.
            RenderSystem.setProjectionMatrix(
                    new Matrix4f().setOrtho(0.0F, width, height, 0.0F, 1000.0F, 21000.0F),
                    VertexSorting.f_276633_);
            modelView.m_85836_();
            ortho = true;
            modelView.m_166856_();
            // Moves z = 0 to the middle of the 1000 to 21000 depth range, so content from z -10000
            // to +10000 is not clipped.
            modelView.m_252880_(0.0F, 0.0F, -11000.0F);
            RenderSystem.applyModelViewMatrix();
            Lighting.m_84931_();

            OffscreenGraphics graphics = new OffscreenGraphics(mc,
                    mc.m_91269_().m_110104_(), scale, ph);
            draw.accept(graphics);
            graphics.m_280262_();

            try (NativeImage image = new NativeImage(pw, ph, false)) {
                RenderSystem.bindTexture(target.m_83975_());
                image.m_85045_(0, false);
                image.m_85122_(); // top-down, ready to encode
                return Base64.getEncoder().encodeToString(image.m_85121_());
            }
        } catch (Exception e) {
            // Any failure gives null. The finally block still restores the projection and pose and
            // releases the target.
            return null;
        } finally {
            // Disabled here, even when drawing failed, so no scissor carries over from the drawing.
            RenderSystem.disableScissor();
            // Undone in the reverse order of setup.
            if (ortho) {
                modelView.m_85849_();
                RenderSystem.applyModelViewMatrix();
                RenderSystem.restoreProjectionMatrix();
            }
            target.m_83930_();
            mc.m_91385_().m_83947_(true);
        }
    }

    /**
     * GuiGraphics whose scissor is scaled by the export scale: it is raw framebuffer pixels here,
     * where on screen the window scale folds it to GUI pixels.
     */
    private static final class OffscreenGraphics extends GuiGraphics {
        private final int scale;
        private final int pixelHeight;
        private final Deque<ScreenRectangle> stack = new ArrayDeque<>();

        OffscreenGraphics(Minecraft minecraft, MultiBufferSource.BufferSource buffers, int scale, int pixelHeight) {
            super(minecraft, buffers);
            this.scale = scale;
            this.pixelHeight = pixelHeight;
        }

        @Override
        public void m_280588_(int x1, int y1, int x2, int y2) {
            m_280262_();
            // Built from corners, so reversed corners give a negative width or height. apply
            // clamps those to zero.
            ScreenRectangle r = new ScreenRectangle(x1, y1, x2 - x1, y2 - y1);
            ScreenRectangle top = stack.peek();
            if (top != null) {
                ScreenRectangle clipped = r.m_275842_(top);
                // A nested scissor is intersected with the enclosing one. When they do not
                // overlap, an empty rectangle is pushed, so nothing draws rather than falling back
                // to the outer area.
                r = clipped == null ? ScreenRectangle.m_264427_() : clipped; // empty intersection
            }
            stack.push(r);
            apply(r);
        }

        @Override
        public void m_280618_() {
            m_280262_();
            // An unbalanced disable is tolerated. Once the stack is empty the scissor is simply
            // turned off.
            if (!stack.isEmpty()) {
                stack.pop();
            }
            ScreenRectangle top = stack.peek();
            if (top == null) {
                RenderSystem.disableScissor();
            } else {
                apply(top);
            }
        }

        private void apply(ScreenRectangle r) {
            int x = r.m_274563_() * scale;
            // Framebuffer rows count from the bottom, so the scaled GUI value is subtracted from
            // the pixel height. For example, height 200, scale 2 and value 60 give 80.
            int y = pixelHeight - r.m_274349_() * scale;
            RenderSystem.enableScissor(x, y, Math.max(0, r.f_263770_() * scale),
                    Math.max(0, r.f_263800_() * scale));
        }
    }
}
