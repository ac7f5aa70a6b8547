/*
 * Checks the client level at the start of each tick and clears the ghost registry whenever the
 * level instance differs from the one last seen.
 */
package com.bralalin.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "bralalin", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class IvClientWorldReset {
    private IvClientWorldReset() {}

    /**
     * Starts null, so the first level seen is recorded without clearing anything.
     */
    private static ClientLevel lastLevel = null;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent e) {
        // Only the start phase is handled, so the check runs once per tick.
        if (e.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel cur = mc.f_91073_;

        if (cur != lastLevel) {
            // The client level instance changed: drop all ghosts tied to the previous one.
            if (lastLevel != null) {
                IvGhostClientRegistry.get().clearAll("client level swap");
            }
            lastLevel = cur;
        }
    }
}
