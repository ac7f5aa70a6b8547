/*
 * Builds the single SimpleChannel that carries the four server-to-client ghost messages, and
 * registers each message's encoder, decoder and main-thread handler. init can be reached from this
 * class's own common-setup listener and from ModLifecycle. The synchronized initialized flag turns
 * whichever call comes second into a no-op. CHANNEL stays null until init has built it.
 */
package com.bralalin.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** One SimpleChannel + protocol versioning for IVBVR (vehicle + parts + part anims). */
@Mod.EventBusSubscriber(modid = BhIvNetwork.MODID, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class BhIvNetwork {

    public static final String MODID = "bralalin";
    private static final Logger LOGGER = LogManager.getLogger("BH-IVBVR-NET");
    /** Wire protocol version; client and server must match exactly. */
    private static final String PROTOCOL = "6";

    /**
     * Null until init runs, so nothing may send on it before common setup has fired.
     */
    public static SimpleChannel CHANNEL = null;
    private static boolean initialized = false;

    private BhIvNetwork() {}

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent e) {
        init();
    }

    public static synchronized void init() {
        // Returns early on repeat calls, so the channel is not registered twice and the message
        // ids are not reassigned.
        if (initialized) return;

        // Both sides advertise PROTOCOL and accept only an exactly equal string, so a peer built
        // with a different value is refused when it connects.
        CHANNEL = NetworkRegistry.ChannelBuilder
                .named(new ResourceLocation(MODID, "ivbvr"))
                .networkProtocolVersion(() -> PROTOCOL)
                .clientAcceptedVersions(version -> PROTOCOL.equals(version))
                .serverAcceptedVersions(version -> PROTOCOL.equals(version))
                .simpleChannel();

        // Discriminators follow registration order: snapshot 0, parts init 1, part anim 2, despawn
        // 3. Both sides must register in the same order, and any reorder or insert changes the ids
        // on the wire.
        int id = 0;
        CHANNEL.messageBuilder(S2CIvGhostSnapshot.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(S2CIvGhostSnapshot::encode)
                .decoder(S2CIvGhostSnapshot::decode)
                .consumerMainThread(S2CIvGhostSnapshot::handle)
                .add();

        CHANNEL.messageBuilder(S2CIvGhostPartsInit.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(S2CIvGhostPartsInit::encode)
                .decoder(S2CIvGhostPartsInit::decode)
                .consumerMainThread(S2CIvGhostPartsInit::handle)
                .add();

        CHANNEL.messageBuilder(S2CIvGhostPartAnimSnapshot.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(S2CIvGhostPartAnimSnapshot::encode)
                .decoder(S2CIvGhostPartAnimSnapshot::decode)
                .consumerMainThread(S2CIvGhostPartAnimSnapshot::handle)
                .add();

        CHANNEL.messageBuilder(S2CIvGhostDespawn.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(S2CIvGhostDespawn::encode)
                .decoder(S2CIvGhostDespawn::decode)
                .consumerMainThread(S2CIvGhostDespawn::handle)
                .add();

        LOGGER.info("[BH-IVBVR] SimpleChannel initialized (protocol v{}). Vehicle + parts + part-anims registered.", PROTOCOL);
        initialized = true;
    }
}
