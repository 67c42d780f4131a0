// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

/**
 * Unlike Minecraft, which always returns the translatable description key, m_7626_ sends
 * minecraft: items and blocks through vanillaName.
 */
public class Item implements ItemLike {
    private final int maxStackSize;

    public Item(Item.Properties properties) {
        this.maxStackSize = properties.maxStackSize;
    }

    @Override
    public Item m_5456_() {
        return this;
    }

    // Host-only: max stack size, description id ("item.<ns>.<path>") and vanillaName (see below).
    public int maxStackSize() {
        return maxStackSize;
    }

    public String descriptionId() {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
        return id == null ? "item.unregistered" : "item." + id.m_135827_() + "." + id.m_135815_();
    }

    // The translated key when a loaded language has it, else English made from the id path ("iron_ingot" -> "Iron Ingot").
    public static Component vanillaName(String key, String path) {
        if (Language.getInstance().has(key)) return Component.m_237115_(key);
        StringBuilder sb = new StringBuilder();
        for (String w : path.split("_")) {
            if (w.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return Component.m_237113_(sb.toString());
    }

    public Component m_7626_(ItemStack stack) {
        String key = descriptionId();
        if (!key.startsWith("item.minecraft.") && !key.startsWith("block.minecraft.")) return Component.m_237115_(key);
        return vanillaName(key, key.substring(key.indexOf('.', key.indexOf('.') + 1) + 1));
    }

    /**
     * No per-item rarity is kept, so only enchantment changes COMMON to RARE; Minecraft also keeps
     * each item's own rarity and raises RARE to EPIC.
     */
    public Rarity m_41460_(ItemStack stack) {
        return stack.m_41793_() ? Rarity.RARE : Rarity.COMMON;
    }

    public boolean m_5812_(ItemStack stack) {
        return stack.m_41793_();
    }

    public InteractionResult m_6225_(UseOnContext ctx) {
        return InteractionResult.PASS;
    }

    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return new InteractionResultHolder<>(InteractionResult.PASS, player.m_21120_(hand));
    }

    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.f_257033_.m_7981_(this));
    }

    public static class Properties {
        int maxStackSize = 64;

        public Properties m_41487_(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }
    }
}
