// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import host.Console;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

/**
 * Unlike the game, dropping an item spawns nothing: it prints the stack to the console and returns
 * an entity that only holds it; messages print there too, and the display name is the plain
 * profile name.
 */
public abstract class Player extends LivingEntity {
    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";
    public Inventory inventory = new Inventory();
    public int f_36078_;
    // Host-only: sneaking, permission level and game mode.
    public boolean sneaking;
    public int permissionLevel;
    public GameType gameType = GameType.SURVIVAL;
    private final GameProfile profile;

    // The uuid is the offline-mode one for the name, so a client and a server player with one name share it.
    protected Player(Level level, String name) {
        super(EntityType.PLAYER, level);
        uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        profile = new GameProfile(uuid, name);
    }

    public Inventory m_150109_() {
        return inventory;
    }

    public GameProfile m_36316_() {
        return profile;
    }

    @Override
    public Component m_5446_() {
        return Component.m_237113_(profile.getName());
    }

    @Override
    public boolean m_6144_() {
        return sneaking;
    }

    public boolean m_36337_() {
        return gameType == GameType.CREATIVE && permissionLevel >= 2;
    }

    @Override
    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.f_35976_.get(0);
    }

    @Nullable
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrowerName) {
        if (stack.m_41619_()) return null;
        Console.line("[dropped] " + stack.m_41613_() + " x " + stack.m_41786_().getString());
        return new ItemEntity(stack);
    }

    public void m_5661_(Component message, boolean actionBar) {
        Console.line((actionBar ? "[action bar] " : "") + message.getString());
    }
}
