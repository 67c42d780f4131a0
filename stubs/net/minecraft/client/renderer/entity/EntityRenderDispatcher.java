// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yRot, float partialTick,
            PoseStack pose, MultiBufferSource buffers, int packedLight) {}

    public void m_114468_(boolean renderShadow) {}
}
