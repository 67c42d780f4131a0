// Stand-in for the game (Minecraft), for running Bookwright outside it.
// Block states and block entities at positions, time and weather; a client and a server level may share them.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public class Level implements BlockGetter {
    public final boolean f_46443_;
    // Host-only: the data a client and a server level share (setBlock, time, weather, recipes, dimension, biome).
    public final World world;

    public static final class World {
        public final Map<BlockPos, BlockState> states = new HashMap<>();
        public final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
        public long dayTime = 1000;
        public boolean raining, thundering;
        public RecipeManager recipeManager = new RecipeManager();
        public ResourceLocation dimension = new ResourceLocation("minecraft", "overworld");
        public ResourceLocation biome = new ResourceLocation("minecraft", "plains");
    }

    public Level(boolean clientSide, @Nullable Level sharedWith) {
        this.f_46443_ = clientSide;
        this.world = sharedWith != null ? sharedWith.world : new World();
    }

    public void setBlock(BlockPos pos, BlockState state) {
        BlockState old = world.states.put(pos, state);
        BlockEntity be = world.blockEntities.get(pos);
        if (be != null && old != null && old.m_60734_() == state.m_60734_()) {
            be.state = state;
            return;
        }
        world.blockEntities.remove(pos);
        be = state.m_60734_().newBlockEntity(pos, state);
        if (be != null) world.blockEntities.put(pos, be);
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState s = world.states.get(pos);
        return s == null ? Blocks.f_50016_.m_49966_() : s;
    }

    @Override
    @Nullable
    public BlockEntity m_7702_(BlockPos pos) {
        return world.blockEntities.get(pos);
    }

    public Holder<Biome> m_204166_(BlockPos pos) {
        // Every position gets the one shared biome here, because pos is ignored; Minecraft looks
        // up the biome at that position.
        ResourceKey<Registry<Biome>> reg = ResourceKey.createRegistryKey(new ResourceLocation("minecraft", "worldgen/biome"));
        return Holder.of(ResourceKey.create(reg, world.biome), new Biome());
    }

    public ResourceKey<Level> m_46472_() {
        ResourceKey<Registry<Level>> reg = ResourceKey.createRegistryKey(new ResourceLocation("minecraft", "dimension"));
        return ResourceKey.create(reg, world.dimension);
    }

    public long m_46468_() {
        return world.dayTime;
    }

    // Day from sunrise (0) until nightfall (13000), and again from 23000.
    public boolean m_46461_() {
        // Only the day time counts here; in Minecraft isDay follows sky darkening, so rain,
        // thunder or a fixed-time dimension can make it false.
        long t = Math.floorMod(world.dayTime, 24000L);
        return t < 13000 || t >= 23000;
    }

    public boolean m_46471_() {
        return world.raining;
    }

    public boolean m_46470_() {
        return world.raining && world.thundering;
    }

    public RecipeManager m_7465_() {
        return world.recipeManager;
    }

    public RegistryAccess m_9598_() {
        return RegistryAccess.f_243945_;
    }
}
