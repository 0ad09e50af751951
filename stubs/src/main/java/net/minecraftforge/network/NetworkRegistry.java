// Stand-in for Forge's NetworkRegistry: makes a channel once both sides accept its protocol version.
package net.minecraftforge.network;

import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkRegistry {
    private NetworkRegistry() {
    }

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> version,
                                                 Predicate<String> clientAccepted, Predicate<String> serverAccepted) {
        String protocol = version.get();
        // Checked against the local version here; Forge tests the remote side's version on
        // connecting.
        if (!clientAccepted.test(protocol) || !serverAccepted.test(protocol)) {
            throw new IllegalStateException("Channel " + name + " refuses its own protocol " + protocol);
        }
        return new SimpleChannel(name);
    }
}
