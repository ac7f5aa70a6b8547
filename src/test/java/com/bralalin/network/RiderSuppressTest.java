package com.bralalin.network;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import examplehost.ExampleHost;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.RenderPlayerEvent;

import org.junit.jupiter.api.Test;

/** After a server level tick, riders are not rendered on the client; standing players are. */
class RiderSuppressTest {
    @Test
    void aRiderIsHiddenUntilATickWithoutHimAndAStandingPlayerNever() throws Exception {
        ExampleHost.loadMod();
        ExampleHost host = new ExampleHost(12);
        host.login();
        GameProfile riderProfile = new GameProfile(UUID.randomUUID(), "Rider");
        ServerPlayer rider = new ServerPlayer(host.serverLevel, riderProfile);
        host.serverLevel.addFreshEntity(rider);
        rider.startRiding(new Entity(new EntityType<>(), host.serverLevel));

        host.serverTick();
        Player riderOnClient = new Player(host.clientLevel, riderProfile);
        assertTrue(ExampleHost.post(new RenderPlayerEvent.Pre(riderOnClient)).isCanceled());
        assertFalse(ExampleHost.post(new RenderPlayerEvent.Pre(host.localPlayer)).isCanceled());

        // Each packet is the whole set: once he gets off, the next tick shows him again.
        rider.stopRiding();
        host.serverTick();
        assertFalse(ExampleHost.post(new RenderPlayerEvent.Pre(riderOnClient)).isCanceled());
    }
}
