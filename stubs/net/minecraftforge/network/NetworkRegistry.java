// Stand-in for Forge 47 (Minecraft 1.20.1), not packaged into the mod's jar.
package net.minecraftforge.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new ConcurrentHashMap<>();

    public static class ChannelBuilder {
        private final ResourceLocation name;
        private Supplier<String> networkProtocolVersion;
        private Predicate<String> clientAcceptedVersions;
        private Predicate<String> serverAcceptedVersions;

        private ChannelBuilder(ResourceLocation name) { this.name = name; }

        public static ChannelBuilder named(ResourceLocation name) { return new ChannelBuilder(name); }

        public ChannelBuilder networkProtocolVersion(Supplier<String> version) { networkProtocolVersion = version; return this; }
        public ChannelBuilder clientAcceptedVersions(Predicate<String> accepted) { clientAcceptedVersions = accepted; return this; }
        public ChannelBuilder serverAcceptedVersions(Predicate<String> accepted) { serverAcceptedVersions = accepted; return this; }

        /** A channel name can be registered once. */
        public SimpleChannel simpleChannel() {
            // Unlike Forge, which compares versions with the remote side during the login
            // handshake, this stub only stores the predicates, and SimpleChannel tests them
            // against its own version when sending.
            SimpleChannel channel = new SimpleChannel(name, networkProtocolVersion.get(), clientAcceptedVersions, serverAcceptedVersions);
            if (CHANNELS.putIfAbsent(name, channel) != null) {
                throw new IllegalArgumentException("Network channel [" + name + "] already registered.");
            }
            return channel;
        }
    }
}
