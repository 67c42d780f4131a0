// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.model.ItemOverrides;

public interface BakedModel {
    ItemOverrides m_7343_();
}
