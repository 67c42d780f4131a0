// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.resources.ResourceLocation;

public class ModelManager {
    private static final ItemOverrides NO_OVERRIDES = new ItemOverrides();
    private final BakedModel missing = () -> NO_OVERRIDES;
    // Host-only: the baked models by location (the launcher hands it to ModelEvent.ModifyBakingResult).
    public final Map<ResourceLocation, BakedModel> models = new HashMap<>();

    public BakedModel getModel(ResourceLocation modelLocation) { return models.getOrDefault(modelLocation, missing); }

    public BakedModel m_119409_() { return missing; }
}
