package com.bralalin;

import com.bralalin.network.BhIvNetwork;

import net.minecraftforge.fml.common.Mod;

/**
 * The class Forge constructs for the mod. The subscribers register themselves through their
 * Mod.EventBusSubscriber annotations.
 */
@Mod(BhIvNetwork.MODID)
public final class BralalinMod {
}
