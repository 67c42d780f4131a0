// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.advancements;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public class AdvancementList {
    private final Map<ResourceLocation, Advancement> byId = new LinkedHashMap<>();

    // Host-only: adding an advancement and listing them all.
    public void add(Advancement advancement) {
        byId.put(advancement.m_138327_(), advancement);
    }

    public Collection<Advancement> all() {
        return byId.values();
    }

    @Nullable
    public Advancement m_139337_(ResourceLocation id) {
        return byId.get(id);
    }
}
