/*
 * Loads the mod through ExampleHost and checks BhIvNetwork.CHANNEL: its name, protocol version
 * "6", and ids 0 to 3 for the four ghost message classes. It then calls BhIvNetwork.init and posts
 * common setup a second time, and checks that CHANNEL is still the same object, so a repeated
 * setup has to keep the first channel.
 */
package com.bralalin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.bralalin.network.BhIvNetwork;
import com.bralalin.network.S2CIvGhostDespawn;
import com.bralalin.network.S2CIvGhostPartAnimSnapshot;
import com.bralalin.network.S2CIvGhostPartsInit;
import com.bralalin.network.S2CIvGhostSnapshot;

import examplehost.ExampleHost;

import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.simple.SimpleChannel;

import org.junit.jupiter.api.Test;

/** Forge constructs the mod and posts common setup; the channel is set up once. */
class ModLoadTest {
    @Test
    void commonSetupRegistersTheChannelAndAnotherInitChangesNothing() throws Exception {
        ExampleHost.loadMod();
        SimpleChannel channel = BhIvNetwork.CHANNEL;

        assertEquals("bralalin:ivbvr", channel.name.toString());
        assertEquals("6", channel.protocolVersion);
        // The discriminators are the ids each message carries on the wire, so sender and receiver
        // must give every class the same number.
        assertEquals(0, channel.discriminator(S2CIvGhostSnapshot.class));
        assertEquals(1, channel.discriminator(S2CIvGhostPartsInit.class));
        assertEquals(2, channel.discriminator(S2CIvGhostPartAnimSnapshot.class));
        assertEquals(3, channel.discriminator(S2CIvGhostDespawn.class));

        // A second registration of the same channel name would throw.
        BhIvNetwork.init();
        ExampleHost.postMod(new FMLCommonSetupEvent());
        assertSame(channel, BhIvNetwork.CHANNEL);
    }
}
