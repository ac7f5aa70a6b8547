/*
 * Carries one vehicle UUID from server to client and, on receipt, removes that vehicle's ghost
 * from IvGhostClientRegistry on the client main thread.
 */
package com.bralalin.network;

import com.bralalin.client.IvGhostClientRegistry;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class S2CIvGhostDespawn {

    public final UUID vehicleUUID;

    public S2CIvGhostDespawn(UUID vehicleUUID) {
        this.vehicleUUID = vehicleUUID;
    }

    public static void encode(S2CIvGhostDespawn pkt, FriendlyByteBuf buf) {
        buf.m_130077_(pkt.vehicleUUID);
    }

    public static S2CIvGhostDespawn decode(FriendlyByteBuf buf) {
        return new S2CIvGhostDespawn(buf.m_130259_());
    }

    public static void handle(S2CIvGhostDespawn pkt, Supplier<NetworkEvent.Context> ctx) {
        // The removal is queued as work, and the packet is marked handled straight away without
        // waiting for it.
        ctx.get().enqueueWork(() -> IvGhostClientRegistry.removeByUUID(pkt.vehicleUUID));
        ctx.get().setPacketHandled(true);
    }
}
