// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

public class ModelResourceLocation extends ResourceLocation {
    private final String variant;

    public ModelResourceLocation(ResourceLocation location, String variant) {
        super(location.m_135827_(), location.m_135815_());
        // The variant is kept as given; the game lowercases it.
        this.variant = variant;
    }

    @Override public boolean equals(Object o) {
        return o instanceof ModelResourceLocation m && m.variant.equals(variant) && super.equals(o);
    }
    @Override public int hashCode() { return 31 * super.hashCode() + variant.hashCode(); }
    @Override public String toString() { return super.toString() + "#" + variant; }
}
