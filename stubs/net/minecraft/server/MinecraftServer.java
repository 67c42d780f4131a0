// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.server;

import java.util.List;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;

public class MinecraftServer {
    private final PlayerList playerList = new PlayerList();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    // Host-only: the logged-in players (same list as the PlayerList's), server commands and recipes.
    public final List<ServerPlayer> players = playerList.players;
    public final Commands commands = new Commands();
    public final RecipeManager recipeManager = new RecipeManager();

    public ServerAdvancementManager m_129889_() {
        return advancements;
    }

    public PlayerList m_6846_() {
        return playerList;
    }
}
