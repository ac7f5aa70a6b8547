/*
 * Listens for common setup on the mod bus, builds the network channel through BhIvNetwork.init and
 * logs completion. Because init ignores repeat calls, running next to BhIvNetwork's own listener
 * registers nothing twice.
 */
package com.bralalin.network;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Common setup hooks for IVBVR.
 * Initializes the SimpleChannel during common setup.
 */
@Mod.EventBusSubscriber(modid = "bralalin", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ModLifecycle {
    private static final Logger LOGGER = LogManager.getLogger("BH-IVBVR-SETUP");

    private ModLifecycle() {}

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        BhIvNetwork.init();
        LOGGER.info("[BH][IVBVR] Common setup complete.");
    }
}
