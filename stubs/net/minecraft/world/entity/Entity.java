// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import org.jetbrains.annotations.Nullable;

/**
 * Unlike the game, the base server getter gives null even in a server level, and the base sneaking
 * check is always false; ServerPlayer and Player override these.
 */
public class Entity {
    // Host-only: type, level, position, uuid and the Forge persistent-data tag (reassignable to keep it across logins).
    public final EntityType<?> type;
    public Level level;
    public double x, y = 64, z;
    public UUID uuid = UUID.randomUUID();
    public CompoundTag persistentData = new CompoundTag();
    public int f_19797_;
    private float yRot, xRot;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public CompoundTag getPersistentData() {
        return persistentData;
    }

    @Nullable
    public ItemStack getPickedResult(HitResult target) {
        ResourceLocation egg = new ResourceLocation(type.id.m_135827_(), type.id.m_135815_() + "_spawn_egg");
        Item item = BuiltInRegistries.f_257033_.m_7804_(egg) ? BuiltInRegistries.f_257033_.m_7745_(egg) : null;
        return item == null ? null : new ItemStack(item);
    }

    public float m_146908_() {
        return yRot;
    }

    public float m_146909_() {
        return xRot;
    }

    public void m_146922_(float yRot) {
        this.yRot = yRot;
    }

    public void m_146926_(float xRot) {
        this.xRot = xRot;
    }

    public float m_20205_() {
        return type.width;
    }

    public float m_20206_() {
        return type.height;
    }

    public Component m_5446_() {
        return Item.vanillaName("entity." + type.id.m_135827_() + "." + type.id.m_135815_(), type.id.m_135815_());
    }

    public UUID m_20148_() {
        return uuid;
    }

    @Nullable
    public MinecraftServer m_20194_() {
        return null;
    }

    public Level m_9236_() {
        return level;
    }

    public int m_146903_() {
        return (int) Math.floor(x);
    }

    public int m_146904_() {
        return (int) Math.floor(y);
    }

    public int m_146907_() {
        return (int) Math.floor(z);
    }

    public BlockPos m_20183_() {
        return new BlockPos(m_146903_(), m_146904_(), m_146907_());
    }

    public boolean m_6144_() {
        return false;
    }
}
