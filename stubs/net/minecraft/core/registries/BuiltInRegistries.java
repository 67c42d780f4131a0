// Stand-in for the game (Minecraft), for running Bookwright outside it.
// The game's registries, empty until the host (Bootstrap, DeferredRegister) fills them.
package net.minecraft.core.registries;

import java.util.List;
import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import org.jetbrains.annotations.Nullable;

public final class BuiltInRegistries {
    public static final MappedRegistry<MobEffect> f_256974_ = new MappedRegistry<>(Registries.MOB_EFFECT);
    public static final DefaultedMappedRegistry<Block> f_256975_ = new DefaultedMappedRegistry<>("minecraft:air", Registries.f_256747_);
    public static final MappedRegistry<RecipeType<?>> f_256990_ = new MappedRegistry<>(Registries.RECIPE_TYPE);
    public static final DefaultedMappedRegistry<Item> f_257033_ = new DefaultedMappedRegistry<>("minecraft:air", Registries.f_256913_);
    // Host-only: the creative tab registry and a lookup of any of these registries by key.
    public static final MappedRegistry<CreativeModeTab> CREATIVE_MODE_TAB = new MappedRegistry<>(Registries.f_279569_);
    private static final List<MappedRegistry<?>> ALL = List.of(f_256974_, f_256975_, f_256990_, f_257033_, CREATIVE_MODE_TAB);

    private BuiltInRegistries() {
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public static <T> MappedRegistry<T> registry(ResourceKey<?> key) {
        for (MappedRegistry<?> r : ALL) if (r.key().equals(key)) return (MappedRegistry<T>) r;
        return null;
    }
}
