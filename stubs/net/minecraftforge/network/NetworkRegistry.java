// Stand-in for the game (Forge), for running Bookwright outside it.
package net.minecraftforge.network;

import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
    public static final String ABSENT = "ABSENT \uD83E\uDD14";

    public static Predicate<String> acceptMissingOr(String protocolVersion) {
        return v -> v == null || ABSENT.equals(v) || protocolVersion.equals(v);
    }

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
            Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        String v = networkProtocolVersion.get();
        // Client and server are this one process: the channel is present when both accept its version.
        return new SimpleChannel(name, clientAcceptedVersions.test(v) && serverAcceptedVersions.test(v));
    }
}
