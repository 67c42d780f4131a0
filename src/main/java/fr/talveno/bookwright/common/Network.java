/*
 * Defines the mod's single network channel and its two server-to-client messages: SyncState
 * carries the player's flags and completed advancements, and OpenBook asks the client to open a
 * book at a given view. register must run on both sides in the same order so the message ids
 * match. Incoming messages are handed on the client to whatever ClientHandler was installed, and
 * are dropped while none is set; send only transmits to players whose connection has the channel.
 */
package fr.talveno.bookwright.common;

import fr.talveno.bookwright.Bookwright;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class Network {

    private static final String VERSION = "1";
    /**
     * Both sides use VERSION, and acceptMissingOr lets a peer without the channel connect, which
     * is why send checks for the channel first.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            Bookwright.id("main"),
            () -> VERSION,
            NetworkRegistry.acceptMissingOr(VERSION),
            NetworkRegistry.acceptMissingOr(VERSION));

    private Network() {}

    public record SyncState(Set<String> flags, Set<ResourceLocation> advancements) {
        void encode(FriendlyByteBuf buf) {
            // Each set is written as a varint count followed by its elements; decode reads in
            // exactly this order, so both methods must change together.
            buf.m_130130_(flags.size());
            flags.forEach(buf::m_130070_);
            buf.m_130130_(advancements.size());
            advancements.forEach(buf::m_130085_);
        }

        static SyncState decode(FriendlyByteBuf buf) {
            int n = buf.m_130242_();
            // The client gets HashSets, so the insertion order kept by FlagStore.flags is not
            // preserved across the wire.
            Set<String> flags = new HashSet<>();
            for (int i = 0; i < n; i++) flags.add(buf.m_130277_());
            int m = buf.m_130242_();
            Set<ResourceLocation> adv = new HashSet<>();
            for (int i = 0; i < m; i++) adv.add(buf.m_130281_());
            return new SyncState(flags, adv);
        }
    }

    public record OpenBook(ResourceLocation book, String view) {
        void encode(FriendlyByteBuf buf) {
            buf.m_130085_(book);
            // A null view is sent as an empty string, so decode always reads a non-null string.
            buf.m_130070_(view == null ? "" : view);
        }

        static OpenBook decode(FriendlyByteBuf buf) {
            return new OpenBook(buf.m_130281_(), buf.m_130277_());
        }
    }

    /** Only ever called on the client dist. */
    public interface ClientHandler {
        void sync(SyncState state);
        void open(OpenBook book);
    }

    private static volatile ClientHandler client;

    public static void setClientHandler(ClientHandler handler) {
        client = handler;
    }

    public static void register() {
        // Ids follow registration order, SyncState 0 and OpenBook 1; reordering these calls
        // changes the ids on the wire.
        int id = 0;
        CHANNEL.messageBuilder(SyncState.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SyncState::encode).decoder(SyncState::decode)
                .consumerMainThread((msg, ctx) -> {
                    // The handler only runs on the client dist, and a message arriving before
                    // setClientHandler is silently ignored.
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                        if (client != null) client.sync(msg);
                    });
                    // The packet is marked handled even when no handler exists.
                    ctx.get().setPacketHandled(true);
                })
                .add();
        CHANNEL.messageBuilder(OpenBook.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(OpenBook::encode).decoder(OpenBook::decode)
                .consumerMainThread((msg, ctx) -> {
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                        if (client != null) client.open(msg);
                    });
                    ctx.get().setPacketHandled(true);
                })
                .add();
    }

    public static void send(ServerPlayer player, Object msg) {
        // Players without the channel are skipped with no error, so callers cannot tell whether a
        // message was sent.
        if (CHANNEL.isRemotePresent(player.f_8906_.f_9742_)) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), msg);
        }
    }
}
