package com.beyondhorizons.client.player;

import java.util.Set;
import java.util.UUID;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Hides, on the client, every player the server reports as riding something. The server's
 * ghost-suppress packet reaches acceptSnapshot by name.
 */
@Mod.EventBusSubscriber(modid = "bralalin", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class IvGhostSuppressClient {

    /** The latest set received; each packet carries the whole set and replaces the last. */
    private static volatile Set<UUID> hidden = Set.of();

    private IvGhostSuppressClient() {}

    public static void acceptSnapshot(Set<UUID> riders) {
        hidden = Set.copyOf(riders);
    }

    @SubscribeEvent
    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        if (hidden.contains(event.getEntity().m_20148_())) event.setCanceled(true);
    }
}
