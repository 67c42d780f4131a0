// Stand-in for the game (Minecraft), for running Bookwright outside it.
// Host-only: fills the built-in registries with the vanilla entries the host knows.
package net.minecraft.server;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Blocks;

public final class Bootstrap {
    private static boolean done;

    private Bootstrap() {
    }

    public static synchronized void bootStrap() {
        if (done) return;
        done = true;
        Object touch = Blocks.f_50016_;
        touch = EntityType.PLAYER;
        touch = Items.f_41852_;
        touch = RecipeType.f_44107_;
        // Only these eighteen effects are registered, as blank MobEffect objects, unlike the
        // game's full effect registry.
        for (String id : ("speed slowness haste mining_fatigue strength instant_health jump_boost regeneration resistance"
                + " fire_resistance water_breathing invisibility night_vision hunger weakness poison wither luck").split(" "))
            BuiltInRegistries.f_256974_.register(new ResourceLocation("minecraft", id), new MobEffect());
    }
}
