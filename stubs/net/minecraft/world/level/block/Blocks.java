// Stand-in for the game (Minecraft), for running Bookwright outside it.
// The vanilla blocks the host knows, registered into BuiltInRegistries' block registry.
package net.minecraft.world.level.block;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Blocks {
    public static final Block f_50016_ = register("air", new Block());

    static {
        for (String id : ("stone granite diorite andesite deepslate cobblestone cobbled_deepslate dirt grass_block sand"
                + " red_sand gravel clay glass oak_log spruce_log birch_log oak_planks spruce_planks birch_planks"
                + " jungle_planks acacia_planks dark_oak_planks oak_leaves bricks stone_bricks obsidian bedrock bookshelf"
                + " chest crafting_table furnace blast_furnace smoker smithing_table stonecutter campfire anvil"
                + " enchanting_table torch ladder glowstone tnt hopper white_wool netherrack soul_sand end_stone"
                + " coal_ore iron_ore gold_ore diamond_ore redstone_ore lapis_ore emerald_ore copper_ore"
                + " deepslate_iron_ore deepslate_diamond_ore coal_block iron_block gold_block diamond_block"
                + " emerald_block redstone_block lapis_block copper_block").split(" ")) {
            // Each of these is a plain block with no state properties here, while in Minecraft
            // many have some, such as the axis of oak_log or the facing and lit of furnace.
            register(id, new Block());
        }
    }

    public static final Block f_50375_ = register("barrier", new Block());
    public static final Block f_50454_ = register("structure_void", new Block());
    public static final Block f_50624_ = register("lectern", new LecternBlock());

    private static Block register(String id, Block block) {
        return ((MappedRegistry<Block>) BuiltInRegistries.f_256975_).register(new ResourceLocation("minecraft", id), block);
    }
}
