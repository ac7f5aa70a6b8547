// Stand-in for Forge 47 (Minecraft 1.20.1), not packaged into the mod's jar.
// Single player's local connection: send writes the registered discriminator and encoder's bytes,
// and when the target names the client's player or dimension, decodes a new message from those
// bytes and hands it to the registered consumer.
package net.minecraftforge.network.simple;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    public final ResourceLocation name;
    public final String protocolVersion;
    private final Predicate<String> clientAcceptedVersions;
    private final Predicate<String> serverAcceptedVersions;
    private final Map<Class<?>, MessageBuilder<?>> byType = new HashMap<>();
    private final Map<Integer, MessageBuilder<?>> byIndex = new HashMap<>();
    /** Every message the client received on this channel, in order. */
    public final List<Object> received = new ArrayList<>();

    public SimpleChannel(ResourceLocation name, String protocolVersion, Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        this.name = name;
        this.protocolVersion = protocolVersion;
        this.clientAcceptedVersions = clientAcceptedVersions;
        this.serverAcceptedVersions = serverAcceptedVersions;
    }

    /**
     * The direction is ignored here, whereas Forge uses it to drop messages that arrive on the
     * wrong side.
     */
    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int index, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, index);
    }

    public int discriminator(Class<?> type) { return byType.get(type).index; }

    @SuppressWarnings("unchecked")
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        MessageBuilder<M> out = (MessageBuilder<M>) byType.get(message.getClass());
        if (out == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        ByteBuf bytes = Unpooled.buffer();
        bytes.writeByte(out.index);
        out.encoder.accept(message, new FriendlyByteBuf(bytes));
        // Unlike Forge, which sends over the network to the target, a message not meant for the
        // local client is encoded and then dropped.
        if (!reachesLocalClient(target)) return;

        MessageBuilder<M> in = (MessageBuilder<M>) byIndex.get((int) bytes.readUnsignedByte());
        M decoded = in.decoder.apply(new FriendlyByteBuf(bytes));
        if (bytes.isReadable()) throw new IllegalStateException("Packet on " + name + " was larger than expected, found " + bytes.readableBytes() + " bytes extra");
        received.add(decoded);
        NetworkEvent.Context context = new NetworkEvent.Context();
        if (in.consumer != null) in.consumer.accept(decoded, () -> context);
    }

    /** The one connection is the local client's, which took this channel's version on connect. */
    private boolean reachesLocalClient(PacketDistributor.PacketTarget target) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || !clientAcceptedVersions.test(protocolVersion) || !serverAcceptedVersions.test(protocolVersion)) return false;
        if (target.distributor == PacketDistributor.PLAYER) {
            return mc.f_91074_ != null && ((ServerPlayer) target.input).m_20148_().equals(mc.f_91074_.m_20148_());
        }
        return target.distributor == PacketDistributor.DIMENSION && mc.f_91073_ != null && mc.f_91073_.m_46472_().equals(target.input);
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int index;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(SimpleChannel channel, Class<M> type, int index) { this.channel = channel; this.type = type; this.index = index; }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) { this.encoder = encoder; return this; }
        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) { this.decoder = decoder; return this; }
        /**
         * The consumer is stored as is, unlike Forge, which queues it with enqueueWork on the main
         * thread and then marks the packet handled.
         */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) { this.consumer = consumer; return this; }
        public MessageBuilder<M> consumerNetworkThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) { this.consumer = consumer; return this; }

        public void add() {
            channel.byType.put(type, this);
            channel.byIndex.put(index, this);
        }
    }
}
