/*
 * Round-trips each ghost message through its own encode and static decode on a fresh
 * FriendlyByteBuf, then compares the fields. roundTrip also checks that decode consumes every
 * byte, so any field written without being read, or read without being written, fails. The tests
 * pin down two rules: null and empty strings both come back as null, and decoded part paths are
 * never empty.
 */
package com.bralalin.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;

/** Every message comes back equal from its own encode and decode. */
class WireFormatTest {
    private static final UUID ID = UUID.randomUUID();

    private static <M> M roundTrip(M msg, BiConsumer<M, FriendlyByteBuf> encode, Function<FriendlyByteBuf, M> decode) {
        // Uses an unpooled heap buffer, so encode and decode work on the same bytes with no
        // network involved.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        encode.accept(msg, buf);
        M back = decode.apply(buf);
        // A leftover byte shows that decode reads less than encode writes, which would shift the
        // next message.
        assertEquals(0, buf.readableBytes(), "decode reads exactly what encode wrote");
        return back;
    }

    @Test
    void snapshotComesBackWithNullAndEmptyStringsAsNull() {
        // The empty system name, the null sub-name and the Var with an empty name all exercise the
        // string rule. The number fields use distinctive values so a swap between two of them
        // would show.
        S2CIvGhostSnapshot in = new S2CIvGhostSnapshot(ID, 1.5, 64, -3.25, 90f, -5f, 12f, "demo", "", null, 42,
                List.of(new S2CIvGhostSnapshot.Var("door", 1f), new S2CIvGhostSnapshot.Var("", 0.5f)), 3);
        S2CIvGhostSnapshot out = roundTrip(in, S2CIvGhostSnapshot::encode, S2CIvGhostSnapshot::decode);

        assertEquals(ID, out.uuid);
        assertArrayEquals(new double[]{1.5, 64, -3.25}, new double[]{out.x, out.y, out.z});
        assertArrayEquals(new float[]{90f, -5f, 12f}, new float[]{out.yaw, out.pitch, out.roll});
        assertEquals("demo", out.packId);
        // "" went in and null comes out, so the receiver cannot tell empty from missing.
        assertNull(out.systemName);
        assertNull(out.subName);
        assertEquals(42, out.vehicleEntityId);
        assertEquals("door", out.animVars.get(0).name);
        assertEquals(1f, out.animVars.get(0).value);
        assertNull(out.animVars.get(1).name);
        assertEquals(0.5f, out.animVars.get(1).value);
        assertEquals(3, out.textureIndex);
    }

    @Test
    void partMessagesKeepTheirPathsWithAtLeastOneSegment() {
        // The first entry has a two-segment path with 300 in it and an empty sub-name. The second
        // has an empty path and a null pack id.
        S2CIvGhostPartsInit init = roundTrip(new S2CIvGhostPartsInit(ID, List.of(
                        new S2CIvGhostPartsInit.Entry(new int[]{0, 300}, "demo", "lamp", ""),
                        new S2CIvGhostPartsInit.Entry(new int[0], null, "prop", "_big"))),
                S2CIvGhostPartsInit::encode, S2CIvGhostPartsInit::decode);
        assertEquals(ID, init.vehicleUUID);
        assertArrayEquals(new int[]{0, 300}, init.parts.get(0).path);
        assertEquals("lamp", init.parts.get(0).systemName);
        assertNull(init.parts.get(0).subName);
        // The empty path comes back as the single segment [-1].
        assertArrayEquals(new int[]{-1}, init.parts.get(1).path);
        assertNull(init.parts.get(1).packId);
        assertEquals("_big", init.parts.get(1).subName);

        // Covers three ways to build a PartAnim: from a path, from a packed int key, and from a
        // null path with null vars.
        S2CIvGhostPartAnimSnapshot anims = roundTrip(new S2CIvGhostPartAnimSnapshot(ID, List.of(
                        new S2CIvGhostPartAnimSnapshot.PartAnim(new int[]{1, 0, 2}, List.of(new S2CIvGhostPartAnimSnapshot.NameVal("rpm", 1200f))),
                        new S2CIvGhostPartAnimSnapshot.PartAnim(0x00030002, List.of(new S2CIvGhostPartAnimSnapshot.NameVal(null, 1f))),
                        new S2CIvGhostPartAnimSnapshot.PartAnim((int[]) null, null))),
                S2CIvGhostPartAnimSnapshot::encode, S2CIvGhostPartAnimSnapshot::decode);
        assertArrayEquals(new int[]{1, 0, 2}, anims.parts.get(0).path);
        // When the PartAnim was built from a path, partKey reads -1.
        assertEquals(-1, anims.parts.get(0).partKey);
        assertEquals("rpm", anims.parts.get(0).vars.get(0).name);
        assertEquals(1200f, anims.parts.get(0).vars.get(0).value);
        // The packed key 0x00030002 comes back as path [3, 2], and the key itself is kept.
        assertArrayEquals(new int[]{3, 2}, anims.parts.get(1).path);
        assertEquals(0x00030002, anims.parts.get(1).partKey);
        assertNull(anims.parts.get(1).vars.get(0).name);
        // A null path decodes to [-1], and null vars decode to an empty list, not null.
        assertArrayEquals(new int[]{-1}, anims.parts.get(2).path);
        assertEquals(List.of(), anims.parts.get(2).vars);
    }

    @Test
    void despawnAndSuppressComeBackEqual() {
        assertEquals(ID, roundTrip(new S2CIvGhostDespawn(ID), S2CIvGhostDespawn::encode, S2CIvGhostDespawn::decode).vehicleUUID);

        Set<UUID> riders = Set.of(ID, UUID.randomUUID());
        IvPassengerBroadcaster.S2CGhostSuppress suppress = new IvPassengerBroadcaster.S2CGhostSuppress(riders);
        // The whole suppress message is compared with equals. An empty rider set comes back as an
        // empty set, not null.
        assertEquals(suppress, roundTrip(suppress, IvPassengerBroadcaster.S2CGhostSuppress::encode, IvPassengerBroadcaster.S2CGhostSuppress::decode));
        assertEquals(Set.of(), roundTrip(new IvPassengerBroadcaster.S2CGhostSuppress(Set.of()),
                IvPassengerBroadcaster.S2CGhostSuppress::encode, IvPassengerBroadcaster.S2CGhostSuppress::decode).hidden());
    }
}
