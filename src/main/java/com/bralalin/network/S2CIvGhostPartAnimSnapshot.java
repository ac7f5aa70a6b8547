package com.bralalin.network;

import com.bralalin.client.IvGhostPartAnimClient;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * PART-based animation snapshots (path-based): for each part, we send an arbitrary integer PATH
 * (e.g., [vehicleSlot, childIndex, subIndex, ...]) which identifies the part's place in the hierarchy,
 * plus a set of (varName, value) pairs. Arbitrary depth paths are supported.
 *
 * Wire format: "path length" and the full sequence of slot indices, then the vars.
 */
public final class S2CIvGhostPartAnimSnapshot {

    /** Per-part anim bundle targeted by path (variable length). */
    public static final class PartAnim {
        /** Packed 2-level key (slot << 16 | child); -1 when unknown. */
        public final int partKey;
        /** Full path of slot indices for this part. Never null; may be [-1] when unknown. */
        public final int[] path;
        public final List<NameVal> vars;   // (name, value) pairs

        /**
         * The path is always two segments, taken from the high and low 16 bits; for example,
         * partKey 0x00030002 gives [3, 2].
         */
        public PartAnim(int partKey, List<NameVal> vars) {
            this.partKey = partKey;
            // Derive path for 2-level case
            int vehicleSlot = (partKey >>> 16) & 0xFFFF;
            int childIndex  = partKey & 0xFFFF;
            this.path = new int[]{ vehicleSlot, childIndex };
            // The list is kept as given, not copied; null becomes an empty immutable list.
            this.vars = vars != null ? vars : List.of();
        }

        /**
         * The array is kept by reference, and null or empty becomes [-1]. partKey is packed only
         * for two-segment paths, each masked to 16 bits: [3, 2] gives 0x00030002, and any other
         * length gives -1.
         */
        public PartAnim(int[] path, List<NameVal> vars) {
            this.path = (path != null && path.length != 0) ? path : new int[]{ -1 };
            this.partKey = (path != null && path.length == 2) ? ((path[0] & 0xFFFF) << 16) | (path[1] & 0xFFFF) : -1;
            this.vars = vars != null ? vars : List.of();
        }

        /**
         * Always yields at least one segment, which decode's Math.max(1, ...) relies on.
         */
        int[] getPathForWire() {
            if (path != null && path.length > 0) return path;
            if (partKey >= 0) {
                int vehicleSlot = (partKey >>> 16) & 0xFFFF;
                int childIndex  = partKey & 0xFFFF;
                return new int[]{ vehicleSlot, childIndex };
            }
            return new int[]{ -1 };
        }
    }

    public static final class NameVal {
        public final String name;   // animation variable name
        public final float value;   // numeric value of that var
        public NameVal(String name, float value) {
            this.name = name; this.value = value;
        }
    }

    public final UUID uuid;
    public final List<PartAnim> parts;

    public S2CIvGhostPartAnimSnapshot(UUID uuid, List<PartAnim> parts) {
        this.uuid = uuid;
        this.parts = parts != null ? parts : List.of();
    }

    /* ---------- codec ---------- */

    public static void encode(S2CIvGhostPartAnimSnapshot pkt, FriendlyByteBuf buf) {
        // The write order must match decode exactly: uuid, part count, then for each part the path
        // length, its segments, the var count and the (name, float) pairs.
        buf.m_130077_(pkt.uuid);
        buf.m_130130_(pkt.parts.size());
        for (PartAnim p : pkt.parts) {
            // write path: length + each segment
            int[] path = p.getPathForWire();
            buf.m_130130_(path.length);
            for (int seg : path) buf.m_130130_(seg);

            // write vars
            buf.m_130130_(p.vars.size());
            for (NameVal nv : p.vars) {
                // Null names are written as "" and decoded back to null, so an empty name and a
                // null name arrive the same.
                buf.m_130070_(nv.name != null ? nv.name : "");
                buf.writeFloat(nv.value);
            }
        }
    }

    public static S2CIvGhostPartAnimSnapshot decode(FriendlyByteBuf buf) {
        UUID uuid = buf.m_130259_();
        int count = buf.m_130242_();
        List<PartAnim> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int plen = buf.m_130242_();
            // Always at least one slot, matching getPathForWire, which never sends an empty path.
            int[] path = new int[Math.max(1, plen)];
            for (int j = 0; j < path.length; j++) path[j] = buf.m_130242_();

            int vc = buf.m_130242_();
            List<NameVal> vars = new ArrayList<>(vc);
            for (int j = 0; j < vc; j++) {
                String name = emptyToNull(buf.m_130277_());
                float val = buf.readFloat();
                vars.add(new NameVal(name, val));
            }
            list.add(new PartAnim(path, vars));
        }
        return new S2CIvGhostPartAnimSnapshot(uuid, list);
    }

    private static String emptyToNull(String s) { return (s == null || s.isEmpty()) ? null : s; }

    /* ---------- handler ---------- */

    public static void handle(S2CIvGhostPartAnimSnapshot pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Forward to client animator for this vehicle
            IvGhostPartAnimClient.apply(pkt);
        });
        ctx.get().setPacketHandled(true);
    }
}
