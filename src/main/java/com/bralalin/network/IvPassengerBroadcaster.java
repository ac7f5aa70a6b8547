/*
 * Runs a channel of its own, apart from the vehicle channel, that tells clients which players to
 * hide. At the end of each server-side level tick, onLevelTick rebuilds the set of riding players'
 * UUIDs from scratch and broadcasts it to that dimension. On the client, the handler passes the
 * set by reflection to a client class that is looked up by name. A full set goes out every tick
 * rather than changes, so a player who stops riding drops out of the next snapshot.
 */
package com.bralalin.network;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class IvPassengerBroadcaster {
    private IvPassengerBroadcaster(){}

    private static final String PROTO = "1";

    public static final ResourceLocation CHANNEL_ID =
            new ResourceLocation("bh_iv", "ghost_suppress");

    /**
     * Built when the class loads, with its own protocol string that accepts only an exact match.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.ChannelBuilder
            .named(CHANNEL_ID)
            .networkProtocolVersion(() -> PROTO)
            .clientAcceptedVersions(PROTO::equals)
            .serverAcceptedVersions(PROTO::equals)
            .simpleChannel();

    private static int nextId = 0;
    static {
        CHANNEL.messageBuilder(S2CGhostSuppress.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(S2CGhostSuppress::encode)
                .decoder(S2CGhostSuppress::decode)
                .consumerNetworkThread(S2CGhostSuppress::handle)
                .add();
    }

    public record S2CGhostSuppress(Set<UUID> hidden) {
        static void encode(S2CGhostSuppress msg, FriendlyByteBuf buf) {
            buf.m_130130_(msg.hidden.size());
            for (UUID id : msg.hidden) buf.m_130077_(id);
        }
        static S2CGhostSuppress decode(FriendlyByteBuf buf) {
            int n = buf.m_130242_();
            // Pre-sizes the set for n entries, with a floor of 4.
            Set<UUID> set = new HashSet<>(Math.max(4, n));
            for (int i = 0; i < n; i++) set.add(buf.m_130259_());
            return new S2CGhostSuppress(set);
        }
        /**
         * Registered as a network-thread consumer, so it queues the reflective call onto the main
         * thread itself and marks the packet handled at once.
         */
        static void handle(S2CGhostSuppress msg, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                try {
                    // Looked up by name when the work runs; any throwable from the lookup or the
                    // call is caught and dropped, and then the snapshot is not applied.
                    Class<?> c = Class.forName("com.beyondhorizons.client.player.IvGhostSuppressClient");
                    Method m = c.getMethod("acceptSnapshot", Set.class);
                    m.invoke(null, msg.hidden);
                } catch (Throwable ignored) {}
            });
            ctx.get().setPacketHandled(true);
        }
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent e) {
        if (e.side != LogicalSide.SERVER || e.phase != TickEvent.Phase.END) return;
        if (!(e.level instanceof ServerLevel level)) return;

        // Every player currently riding something is hidden on the clients
        Set<UUID> hiddenNow = new HashSet<>();
        for (Player p : level.m_6907_()) {
            Entity vehicle = p.m_20202_();
            if (vehicle != null) hiddenNow.add(p.m_20148_());
        }

        // Sent every tick, even when the set is empty, to all players in this level's dimension.
        CHANNEL.send(PacketDistributor.DIMENSION.with(level::m_46472_),
                new S2CGhostSuppress(hiddenNow));
    }
}
