// Stand-in for the game (Minecraft), for running Bookwright outside it.
// Who runs a command; its feedback goes out as chat lines through host.Console.
package net.minecraft.commands;

import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.jetbrains.annotations.Nullable;

public class CommandSourceStack {
    // Host-only: the player running it (null for the console), the server, its permission level, client side or not.
    public final @Nullable ServerPlayer player;
    public final @Nullable MinecraftServer server;
    public final int permissionLevel;
    public final boolean client;

    public CommandSourceStack(@Nullable ServerPlayer player, @Nullable MinecraftServer server, int permissionLevel, boolean client) {
        this.player = player;
        this.server = server;
        this.permissionLevel = permissionLevel;
        this.client = client;
    }

    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        host.Console.line(message.get().getString());
    }

    public void sendFailure(Component message) {
        host.Console.line(message.getString());
    }

    public boolean m_6761_(int level) { return permissionLevel >= level; }
}
