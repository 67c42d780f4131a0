// Stand-in for the game (Minecraft), for running Bookwright outside it.
// Render state calls: all inert, except the model-view pose stack which is kept.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import org.joml.Matrix4f;

public class RenderSystem {
    private static final PoseStack MODEL_VIEW = new PoseStack();

    public static void applyModelViewMatrix() {}
    public static void backupProjectionMatrix() {}
    public static void restoreProjectionMatrix() {}
    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {}
    public static void bindTexture(int texture) {}
    public static void clear(int mask, boolean checkError) {}
    public static void enableBlend() {}
    public static void disableBlend() {}
    public static void enableScissor(int x, int y, int width, int height) {}
    public static void disableScissor() {}
    public static PoseStack getModelViewStack() { return MODEL_VIEW; }
    public static void runAsFancy(Runnable r) { r.run(); }
}
