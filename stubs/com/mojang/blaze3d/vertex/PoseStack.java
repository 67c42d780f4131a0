// Stand-in for the game (Minecraft), for running Bookwright outside it.
// A real matrix stack (joml).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void m_85836_() {
        Pose p = stack.peek();
        stack.push(new Pose(new Matrix4f(p.pose), new Matrix3f(p.normal)));
    }

    /**
     * Refuses to pop the last pose; the game's stack removes it without this check.
     */
    public void m_85849_() {
        if (stack.size() > 1) stack.pop();
    }

    public Pose m_85850_() { return stack.peek(); }

    public void m_166856_() {
        stack.peek().pose.identity();
        stack.peek().normal.identity();
    }

    public void m_252880_(float x, float y, float z) { stack.peek().pose.translate(x, y, z); }

    public void m_85841_(float x, float y, float z) {
        stack.peek().pose.scale(x, y, z);
        if (x != 0 && y != 0 && z != 0) stack.peek().normal.scale(1 / x, 1 / y, 1 / z);
    }

    public void m_252781_(Quaternionf rotation) {
        stack.peek().pose.rotate(rotation);
        stack.peek().normal.rotate(rotation);
    }

    public void m_252931_(Matrix4f matrix) { stack.peek().pose.mul(matrix); }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f m_252922_() { return pose; }
    }
}
