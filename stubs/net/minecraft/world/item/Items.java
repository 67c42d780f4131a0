// Stand-in for the game (Minecraft), for running Bookwright outside it.
// The vanilla items the host knows (a block item per known block, common materials, tools, spawn eggs).
package net.minecraft.world.item;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Apart from block items, these are plain Items with no durability and no tool, armor or spawn egg
 * behaviour, so stack size is their only item data.
 */
public class Items {
    public static final Item f_41852_ = register("air", 64);

    static {
        // Each block but air gets a BlockItem stacking to 64, unlike Minecraft, where blocks such
        // as water have no item and beds stack to one.
        for (Block b : BuiltInRegistries.f_256975_) {
            if (b == Blocks.f_50016_) continue;
            ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(b);
            ((MappedRegistry<Item>) BuiltInRegistries.f_257033_).register(id, new BlockItem(b, new Item.Properties()));
        }
        for (String id : ("stick coal charcoal raw_iron raw_gold raw_copper iron_ingot gold_ingot copper_ingot"
                + " netherite_ingot netherite_scrap iron_nugget gold_nugget diamond emerald redstone lapis_lazuli quartz"
                + " amethyst_shard glowstone_dust gunpowder blaze_rod blaze_powder bone bone_meal string feather flint"
                + " leather paper sugar_cane sugar wheat wheat_seeds bread apple golden_apple carrot potato beef"
                + " porkchop chicken cod slime_ball clay_ball brick ink_sac book compass clock map glass_bottle"
                + " arrow bowl netherite_upgrade_smithing_template").split(" ")) register(id, 64);
        for (String id : "ender_pearl egg snowball bucket written_book".split(" ")) register(id, 16);
        for (String id : "writable_book enchanted_book water_bucket lava_bucket milk_bucket bow shield".split(" ")) register(id, 1);
        for (String mat : "wooden stone iron golden diamond netherite".split(" "))
            for (String tool : "sword shovel pickaxe axe hoe".split(" ")) register(mat + "_" + tool, 1);
        for (String mat : "leather iron golden diamond netherite".split(" "))
            for (String part : "helmet chestplate leggings boots".split(" ")) register(mat + "_" + part, 1);
        EntityType.all().forEach((id, type) -> {
            if (type != EntityType.PLAYER && type.maxHealth > 0 && !id.m_135815_().equals("armor_stand"))
                register(id.m_135815_() + "_spawn_egg", 64);
        });
    }

    public static final Item f_41960_ = get("crafting_table");
    public static final Item f_41962_ = get("furnace");
    public static final Item f_42127_ = get("barrier");
    public static final Item f_42517_ = get("book");
    public static final Item f_42769_ = get("smoker");
    public static final Item f_42770_ = get("blast_furnace");
    public static final Item f_42775_ = get("smithing_table");
    public static final Item f_42776_ = get("stonecutter");
    public static final Item f_42781_ = get("campfire");

    private static Item register(String id, int maxStack) {
        return ((MappedRegistry<Item>) BuiltInRegistries.f_257033_)
                .register(new ResourceLocation("minecraft", id), new Item(new Item.Properties().m_41487_(maxStack)));
    }

    private static Item get(String id) {
        return BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("minecraft", id));
    }
}
