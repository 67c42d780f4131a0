// Stand-in for the game (Forge), for running Bookwright outside it.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

public class ModelEvent extends Event {
    public static class RegisterAdditional extends ModelEvent {
        private final List<ResourceLocation> models = new ArrayList<>();

        public void register(ResourceLocation model) {
            // Duplicates are kept here; Forge collects these models into a set.
            models.add(model);
        }

        /** Host-only: the models registered, in order. */
        public List<ResourceLocation> getRegistered() {
            return models;
        }
    }

    public static class ModifyBakingResult extends ModelEvent {
        private final Map<ResourceLocation, BakedModel> models;

        public ModifyBakingResult(Map<ResourceLocation, BakedModel> models) {
            this.models = models;
        }

        public Map<ResourceLocation, BakedModel> getModels() {
            return models;
        }
    }
}
