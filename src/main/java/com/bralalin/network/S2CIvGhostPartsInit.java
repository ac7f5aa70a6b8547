package com.bralalin.network;

import com.bralalin.client.IvGhostPartsClient;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sends the vehicle's part-stack init to the client.
 * Supports arbitrary-depth PATH identifiers:
 * each part is addressed by a full path of slot indices (e.g., [vehicleSlot, childIndex, subIndex, ...]).
 */
public class S2CIvGhostPartsInit {

    /**
     * slotIndex is always path[0]; for example, path [2, 0, 5] gives slotIndex 2 and isTopLevel()
     * false.
     */
    public static final class Entry {
        /** First slot index (top-level); for nested parts this is the parent's top-level slot. */
        public final int slotIndex;
        /** Full path of slot indices for this part. Never null; will contain at least one element (may be [-1]). */
        public final int[] path;
        public final String packId;
        public final String systemName;
        public final String subName;

        // Builds a single-element path
        public Entry(int slotIndex, String packId, String systemName, String subName) {
            // A slotIndex of -1 becomes path [-1], the same as an unknown part.
            this(new int[]{ slotIndex }, packId, systemName, subName);
        }

        // Constructor with full path
        public Entry(int[] path, String packId, String systemName, String subName) {
            // The array is kept by reference, so later changes by the caller show through. Use
            // pathCopy() to hand it out without sharing it.
            this.path = (path != null && path.length != 0) ? path : new int[]{ -1 };
            this.slotIndex = (this.path.length > 0) ? this.path[0] : -1;
            this.packId = packId;
            this.systemName = systemName;
            this.subName = subName;
        }

        /** Returns true when this entry is a top-level part (depth == 1). */
        public boolean isTopLevel() { return path != null && path.length == 1; }

        /** Convenience: copy of the full path. */
        public int[] pathCopy() {
            // A new array, so callers can change the copy without touching this entry.
            int[] copy = new int[path.length];
            System.arraycopy(path, 0, copy, 0, path.length);
            return copy;
        }
    }

    public final UUID vehicleUUID;
    public final List<Entry> parts;

    public S2CIvGhostPartsInit(UUID vehicleUUID, List<Entry> parts) {
        this.vehicleUUID = vehicleUUID;
        // The list is not copied; null becomes an empty immutable list.
        this.parts = parts != null ? parts : List.of();
    }

    /** Encode to the wire. Writes path length + path segments, then names. */
    public static void encode(S2CIvGhostPartsInit pkt, FriendlyByteBuf buf) {
        // The write order must match decode: uuid, count, then for each entry the path length, its
        // segments, packId, systemName and subName.
        buf.m_130077_(pkt.vehicleUUID);
        buf.m_130130_(pkt.parts.size());
        for (Entry e : pkt.parts) {
            // Same fallback as the constructor, so at least one segment is always written.
            int[] p = (e.path != null && e.path.length > 0) ? e.path : (e.slotIndex >= 0 ? new int[]{e.slotIndex} : new int[]{-1});
            buf.m_130130_(p.length);
            for (int seg : p) buf.m_130130_(seg);

            // Null names are written as "" and decoded back to null, so "" and null look the same
            // on the client.
            buf.m_130070_(e.packId   != null ? e.packId   : "");
            buf.m_130070_(e.systemName != null ? e.systemName : "");
            buf.m_130070_(e.subName  != null ? e.subName  : "");
        }
    }

    /** Decode from the wire. */
    public static S2CIvGhostPartsInit decode(FriendlyByteBuf buf) {
        UUID uuid = buf.m_130259_();
        int n = buf.m_130242_();
        // A count of zero or less gives an empty list, and the loop reads nothing more.
        List<Entry> list = new ArrayList<>(Math.max(0, n));
        for (int i = 0; i < n; i++) {
            int pathLen = buf.m_130242_();
            // Follows the encoder's rule that a path always has at least one segment.
            int[] path = new int[Math.max(1, pathLen)];
            for (int j = 0; j < path.length; j++) path[j] = buf.m_130242_();

            String packId     = emptyToNull(buf.m_130277_());
            String systemName = emptyToNull(buf.m_130277_());
            String sub        = emptyToNull(buf.m_130277_());
            list.add(new Entry(path, packId, systemName, sub));
        }
        return new S2CIvGhostPartsInit(uuid, list);
    }

    private static String emptyToNull(String s) { return (s == null || s.isEmpty()) ? null : s; }

    public static void handle(S2CIvGhostPartsInit pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() ->
                IvGhostPartsClient.applyPartsInit(pkt));
        ctx.get().setPacketHandled(true);
    }
}
