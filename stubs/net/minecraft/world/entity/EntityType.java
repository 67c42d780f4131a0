// Stand-in for the game (Minecraft), for running Bookwright outside it.
// A fixed list of vanilla entity types that can be made from NBT (size, health, display name).
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

/**
 * Unlike the game, loading an entity from a tag reads only its "id": position, health, passengers
 * and every other key are ignored, so the entity comes back fresh from its factory before onLoaded
 * runs; only the types listed here exist.
 */
public class EntityType<T extends Entity> {
    private static final Map<ResourceLocation, EntityType<?>> BY_ID = new LinkedHashMap<>();
    // Host-only: the player type, id/size/health fields and all().
    public static final EntityType<Entity> PLAYER = new EntityType<>("player", 0.6f, 1.8f, 20, null);

    static {
        Object[][] living = {{"pig", 0.9f, 0.9f, 10}, {"cow", 0.9f, 1.4f, 10}, {"sheep", 0.9f, 1.3f, 8},
                {"chicken", 0.4f, 0.7f, 4}, {"wolf", 0.6f, 0.85f, 8}, {"cat", 0.6f, 0.7f, 10},
                {"horse", 1.4f, 1.6f, 15}, {"villager", 0.6f, 1.95f, 20}, {"iron_golem", 1.4f, 2.7f, 100},
                {"zombie", 0.6f, 1.95f, 20}, {"skeleton", 0.6f, 1.99f, 20}, {"creeper", 0.6f, 1.7f, 20},
                {"spider", 1.4f, 0.9f, 16}, {"enderman", 0.6f, 2.9f, 40}, {"slime", 2.04f, 2.04f, 16},
                {"blaze", 0.6f, 1.8f, 20}, {"witch", 0.6f, 1.95f, 26}, {"ender_dragon", 16f, 8f, 200}};
        for (Object[] e : living)
            new EntityType<>((String) e[0], (Float) e[1], (Float) e[2], (Integer) e[3], LivingEntity::new);
        new EntityType<>("armor_stand", 0.5f, 1.975f, 20, LivingEntity::new);
        new EntityType<>("boat", 1.375f, 0.5625f, 0, Entity::new);
        new EntityType<>("minecart", 0.98f, 0.7f, 0, Entity::new);
    }

    public final ResourceLocation id;
    public final float width, height, maxHealth;
    @Nullable
    private final BiFunction<EntityType<T>, Level, T> factory;

    private EntityType(String id, float width, float height, float maxHealth, @Nullable BiFunction<EntityType<T>, Level, T> factory) {
        this.id = new ResourceLocation("minecraft", id);
        this.width = width;
        this.height = height;
        this.maxHealth = maxHealth;
        this.factory = factory;
        BY_ID.put(this.id, this);
    }

    public static Map<ResourceLocation, EntityType<?>> all() {
        return BY_ID;
    }

    public static Optional<EntityType<?>> m_20632_(String key) {
        ResourceLocation id = ResourceLocation.m_135820_(key);
        return Optional.ofNullable(id == null ? null : BY_ID.get(id));
    }

    @Nullable
    public static Entity m_20645_(CompoundTag tag, Level level, Function<Entity, Entity> onLoaded) {
        EntityType<?> type = m_20632_(tag.m_128461_("id")).orElse(null);
        if (type == null || type.factory == null) return null;
        return onLoaded.apply(type.create(level));
    }

    private T create(Level level) {
        return factory.apply(this, level);
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
