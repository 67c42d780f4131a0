// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Unlike the game, a living entity's held items are always empty here; only Player overrides this.
 */
public class LivingEntity extends Entity {
    public float f_20883_, f_20884_, f_20885_, f_20886_;
    // Host-only: current health and active effects.
    public float health;
    public final Set<MobEffect> effects = new HashSet<>();

    public LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
        health = type.maxHealth;
    }

    public float m_21233_() {
        return type.maxHealth;
    }

    public float m_21223_() {
        return health;
    }

    public boolean m_21023_(MobEffect effect) {
        return effects.contains(effect);
    }

    public ItemStack m_21120_(InteractionHand hand) {
        return ItemStack.f_41583_;
    }

    public ItemStack m_21205_() {
        return m_21120_(InteractionHand.MAIN_HAND);
    }

    public ItemStack m_21206_() {
        return m_21120_(InteractionHand.OFF_HAND);
    }
}
