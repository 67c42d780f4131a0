// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.advancements;

import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public class Advancement {
    private final ResourceLocation id;
    @Nullable private final DisplayInfo display;

    // Host-only: an advancement with an id and, when shown in the game, its display info.
    public Advancement(ResourceLocation id, @Nullable DisplayInfo display) {
        this.id = id;
        this.display = display;
    }

    @Nullable
    public DisplayInfo m_138320_() {
        return display;
    }

    public ResourceLocation m_138327_() {
        return id;
    }

    @Override
    public String toString() {
        return "Advancement[" + id + "]";
    }
}
