// Stand-in for the game (Forge), for running Bookwright outside it.
// Messages are encoded into a FriendlyByteBuf, decoded and handed to their consumer in this same process.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Messages never cross a connection: send encodes, decodes and handles each at once in this
 * process, unlike Forge.
 */
public class SimpleChannel {
    private final ResourceLocation name;
    private final boolean present;
    private final Map<Class<?>, MessageBuilder<?>> messages = new HashMap<>();

    public SimpleChannel(ResourceLocation name, boolean present) {
        this.name = name;
        this.present = present;
    }

    /**
     * Ignores the connection, unlike Forge, which checks that connection's remote side.
     */
    public boolean isRemotePresent(Connection manager) {
        return present;
    }

    /**
     * The id is ignored and messages are keyed by class only, while Forge sends the id as the
     * packet's discriminator.
     */
    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(type, direction);
    }

    @SuppressWarnings("unchecked")
    public <MSG> void send(PacketDistributor.PacketTarget target, MSG message) {
        MessageBuilder<MSG> m = (MessageBuilder<MSG>) messages.get(message.getClass());
        if (m == null) {
            throw new IllegalArgumentException("Message " + message.getClass().getName() + " is not registered on channel " + name);
        }
        if (m.direction != null && m.direction != target.direction) {
            return; // the receiving side has no handler for it
        }
        FriendlyByteBuf buf = new FriendlyByteBuf();
        m.encoder.accept(message, buf);
        MSG decoded = m.decoder.apply(buf);
        ServerPlayer sender = target.direction == NetworkDirection.PLAY_TO_SERVER ? (ServerPlayer) target.target : null;
        NetworkEvent.Context ctx = new NetworkEvent.Context(target.direction, sender);
        m.consumer.accept(decoded, () -> ctx);
    }

    public class MessageBuilder<MSG> {
        private final Class<MSG> type;
        private final NetworkDirection direction;
        private BiConsumer<MSG, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, MSG> decoder;
        private BiConsumer<MSG, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(Class<MSG> type, NetworkDirection direction) {
            this.type = type;
            this.direction = direction;
        }

        public MessageBuilder<MSG> encoder(BiConsumer<MSG, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<MSG> decoder(Function<FriendlyByteBuf, MSG> decoder) {
            this.decoder = decoder;
            return this;
        }

        /** The host has one thread: the handler runs at once. */
        public MessageBuilder<MSG> consumerMainThread(BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler) {
            this.consumer = handler;
            return this;
        }

        public void add() {
            messages.put(type, this);
        }
    }
}
