// Stand-in for the game (Forge), for running Bookwright outside it.
package net.minecraftforge.client.model;

import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.resources.model.BakedModel;

public class BakedModelWrapper<T extends BakedModel> implements BakedModel {
    protected final T originalModel;

    public BakedModelWrapper(T originalModel) {
        this.originalModel = originalModel;
    }

    @Override
    public ItemOverrides m_7343_() {
        return originalModel.m_7343_();
    }
}
