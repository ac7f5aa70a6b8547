/*
 * Defines the per-vehicle ghost state message: identity, pose, VM pack and system names, host
 * entity id, named float animation values and a texture index. encode writes the fields in a fixed
 * order and decode reads them back in exactly that order, so any field that is added, removed or
 * moved must change both methods together. On the client, handle passes the decoded snapshot to
 * IvGhostClientRegistry to insert or update.
 */
package com.bralalin.network;

import com.bralalin.client.IvGhostClientRegistry;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

public class S2CIvGhostSnapshot {

    private static final Logger LOG = LogUtils.getLogger();

    public final UUID uuid;

    // world position
    public final double x, y, z;

    // body orientation
    public final float yaw, pitch, roll;

    // Identifiers for VM pack + system used to run the VM on the client
    public final String packId;
    public final String systemName;
    /** Exact sub-VM name; may be null. */
    public final String subName;

    /** Host vehicle EntityID (for HUD overlay on the client). -1 if unknown. */
    public final int vehicleEntityId;

    /** Minimal animation var list for this vehicle. */
    public final List<Var> animVars;

    /** texture index when multiple textures for same model/system */
    public final int textureIndex;

    /**
     * One named float animation value; its name may be null after decoding.
     */
    public static class Var {
        public final String name;  // animation variable name
        public final float value;  // float value of that var
        public Var(String n, float v) { name = n; value = v; }
    }
    /**
     * Shorter constructor: unusedPartSnaps is dropped, and the snapshot carries a null subName,
     * vehicleEntityId -1 and textureIndex 0.
     */
    public S2CIvGhostSnapshot(
            UUID uuid,
            double x, double y, double z,
            float yaw, float pitch, float roll,
            String packId, String systemName,
            List<?> unusedPartSnaps, // ignored on wire
            List<Var> animVars
    ) {
        this(uuid,
                x,y,z,
                yaw,pitch,roll,
                packId, systemName, null,   // subName unknown here
                -1,                         // vehicleEntityId unknown here
                animVars,
                0);
    }

    public S2CIvGhostSnapshot(
            UUID uuid,
            double x, double y, double z,
            float yaw, float pitch, float roll,
            String packId, String systemName,
            String subName,
            int vehicleEntityId,
            List<Var> animVars,
            int textureIndex
    ) {
        this.uuid = uuid;

        this.x = x; this.y = y; this.z = z;

        this.yaw   = yaw;
        this.pitch = pitch;
        this.roll  = roll;

        this.packId     = packId;
        this.systemName = systemName;
        this.subName    = subName;
        this.vehicleEntityId = vehicleEntityId;

        // A null list becomes an empty one, so encode can always take its size and iterate it.
        this.animVars = animVars != null ? animVars : Collections.emptyList();

        this.textureIndex = textureIndex;
    }

    /* ---------------------------
     * Codec
     * --------------------------- */

    public static void encode(S2CIvGhostSnapshot pkt, FriendlyByteBuf buf) {
        buf.m_130077_(pkt.uuid);

        buf.writeDouble(pkt.x);
        buf.writeDouble(pkt.y);
        buf.writeDouble(pkt.z);

        buf.writeFloat(pkt.yaw);
        buf.writeFloat(pkt.pitch);
        buf.writeFloat(pkt.roll);

        // Nulls are written as empty strings, and decode turns empty back into null, so null and
        // "" both arrive as null. For example, a null packId goes out as "" and comes back as
        // null.
        buf.m_130070_(pkt.packId != null ? pkt.packId : "");
        buf.m_130070_(pkt.systemName != null ? pkt.systemName : "");
        buf.m_130070_(pkt.subName != null ? pkt.subName : "");
        buf.m_130130_(pkt.vehicleEntityId);

        // animVars
        buf.m_130130_(pkt.animVars.size());
        // Each pair is written name then value, after the count that tells decode how many pairs
        // to read.
        for (Var v : pkt.animVars) {
            buf.m_130070_(v.name != null ? v.name : "");
            buf.writeFloat(v.value);
        }

        // Written last, after the variable list; decode reads it only once every pair has been
        // consumed.
        buf.m_130130_(pkt.textureIndex);
    }

    public static S2CIvGhostSnapshot decode(FriendlyByteBuf buf) {
        UUID uuid = buf.m_130259_();

        double x = buf.readDouble();
        double y = buf.readDouble();
        double z = buf.readDouble();

        float yaw   = buf.readFloat();
        float pitch = buf.readFloat();
        float roll  = buf.readFloat();

        String packId     = emptyToNull(buf.m_130277_());
        String systemName = emptyToNull(buf.m_130277_());
        String subName    = emptyToNull(buf.m_130277_());
        int vehicleEntityId = buf.m_130242_();

        int vcount = buf.m_130242_();
        List<Var> anims = new ArrayList<>(vcount);
        for (int i = 0; i < vcount; i++) {
            String n = emptyToNull(buf.m_130277_());
            float val = buf.readFloat();
            anims.add(new Var(n, val));
        }
        int textureIndex = buf.m_130242_();

        return new S2CIvGhostSnapshot(
                uuid,
                x,y,z,
                yaw,pitch,roll,
                packId, systemName,
                subName,
                vehicleEntityId,
                anims,
                textureIndex
        );
    }

    /**
     * Maps both null and empty to null, which undoes the empty strings that encode writes for
     * missing names.
     */
    private static String emptyToNull(String s) {
        return (s == null || s.isEmpty()) ? null : s;
    }

    /* ---------------------------
     * Client handler
     * --------------------------- */

    public static void handle(S2CIvGhostSnapshot pkt, Supplier<NetworkEvent.Context> ctx) {
        // The registry update is queued as work, and the packet is marked handled without waiting
        // for it.
        ctx.get().enqueueWork(() -> {
            // Forward to client registry
            IvGhostClientRegistry.get().upsertSnapshot(pkt);
        });
        ctx.get().setPacketHandled(true);
    }
}
