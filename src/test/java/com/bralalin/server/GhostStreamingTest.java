/*
 * Watches BhIvNetwork.CHANNEL.received to see which ghost messages reach the client for each
 * vehicle, using a mark to look only at messages after a chosen point. Vehicles are adopted when
 * they are farther from the player than tracking range plus 16, either at login or when they
 * spawn. Each tick then sends a snapshot and part values, and the parts list only when it changes.
 * Vanilla tracking events hand vehicles back and forth, and leaving the level ends in a despawn
 * message on the client.
 */
package com.bralalin.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralalin.client.IvGhostClientRegistry;
import com.bralalin.network.BhIvNetwork;
import com.bralalin.network.S2CIvGhostDespawn;
import com.bralalin.network.S2CIvGhostPartAnimSnapshot;
import com.bralalin.network.S2CIvGhostPartsInit;
import com.bralalin.network.S2CIvGhostSnapshot;

import examplehost.ExampleHost;

import java.util.List;
import java.util.UUID;

import mcinterface1201.BuilderEntityExisting;
import minecrafttransportsimulator.baseclasses.Point3D;
import minecrafttransportsimulator.entities.components.AEntityF_Multipart;

import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Which vehicles reach a player's client, when, and in what order. */
class GhostStreamingTest {
    private ExampleHost host;
    /**
     * Index into the received list; receivedFor looks only past it.
     */
    private int mark;

    @BeforeEach
    void start() throws Exception {
        ExampleHost.loadMod();
        host = new ExampleHost(12);
        host.clientTick();
    }

    /** The names of the messages about this vehicle the client received since the mark. */
    private List<String> receivedFor(BuilderEntityExisting vehicle) {
        List<Object> all = BhIvNetwork.CHANNEL.received;
        // Keeps only messages for this vehicle's UUID and strips the prefix, leaving "Snapshot",
        // "PartsInit", "PartAnimSnapshot" or "Despawn".
        List<String> out = all.subList(mark, all.size()).stream().filter(m -> vehicle.m_20148_().equals(uuidOf(m)))
                .map(m -> m.getClass().getSimpleName().replace("S2CIvGhost", "")).toList();
        return out;
    }

    private void mark() { mark = BhIvNetwork.CHANNEL.received.size(); }

    private static UUID uuidOf(Object m) {
        if (m instanceof S2CIvGhostSnapshot s) return s.uuid;
        if (m instanceof S2CIvGhostPartsInit p) return p.vehicleUUID;
        if (m instanceof S2CIvGhostPartAnimSnapshot a) return a.uuid;
        // Anything that is not one of the first three types is read as a despawn message.
        return ((S2CIvGhostDespawn) m).vehicleUUID;
    }

    @Test
    void loginAdoptsVehiclesFromTrackingRangePlus16OnInOrder() {
        BuilderEntityExisting far = host.spawnVehicle(600, 64, 0);
        // x 144 is adopted and 143.9 is not. This puts the boundary at 144 and makes it inclusive,
        // so the tracking range here is 128.
        BuilderEntityExisting edge = host.spawnVehicle(144, 64, 0);
        BuilderEntityExisting near = host.spawnVehicle(143.9, 64, 0);
        mark();
        host.login();

        // A vehicle is sent in this order: snapshot, then parts list, then part values, so the
        // client builds the model before it places parts and sets their values.
        assertEquals(List.of("Snapshot", "PartsInit", "PartAnimSnapshot"), receivedFor(far));
        assertEquals(List.of("Snapshot", "PartsInit", "PartAnimSnapshot"), receivedFor(edge));
        assertEquals(List.of(), receivedFor(near));
    }

    @Test
    void aVehicleJoiningFarFromThePlayerIsAdoptedButNotOnAClientLevel() {
        host.login();
        mark();
        BuilderEntityExisting far = host.spawnVehicle(-500, 64, 300);
        assertEquals(List.of("Snapshot", "PartsInit", "PartAnimSnapshot"), receivedFor(far));

        mark();
        // The same vehicle joining a client level sends nothing; only server-side joins are
        // adopted.
        ExampleHost.post(new EntityJoinLevelEvent(far, host.clientLevel));
        assertEquals(List.of(), receivedFor(far));
    }

    @Test
    void eachTickStreamsTheVehicleAndResendsAnimsOnTheThirdTickAfterAdoption() {
        BuilderEntityExisting far = host.spawnVehicle(600, 64, 0);
        host.login();
        mark();
        ExampleHost.moveVehicle(far, 610, 70, -5);
        // Point3D(10, -45, 5) arrives as pitch 10, yaw -45 and roll 5, so x maps to pitch, y to
        // yaw and z to roll.
        far.entity.orientation.setToAngles(new Point3D(10, -45, 5));
        host.serverTick();

        assertEquals(List.of("Snapshot", "PartAnimSnapshot"), receivedFor(far), "an unchanged parts list is not resent");
        S2CIvGhostSnapshot snap = lastReceived(S2CIvGhostSnapshot.class);
        assertEquals(610, snap.x);
        assertEquals(70, snap.y);
        assertEquals(-5, snap.z);
        assertEquals(-45, snap.yaw);
        assertEquals(10, snap.pitch);
        assertEquals(5, snap.roll);
        assertEquals(List.of("demo", "cruiser", "_red", far.m_19879_(), 1),
                List.of(snap.packId, snap.systemName, snap.subName, snap.vehicleEntityId, snap.textureIndex));
        // Only vehicle-level variables appear in the snapshot; part values travel in
        // PartAnimSnapshot.
        assertEquals(List.of("door=1.0", "engine_running=0.0"),
                snap.animVars.stream().map(v -> v.name + "=" + v.value).toList());

        mark();
        far.entity.orientation.setToAngles(new Point3D(1, 2, -0.5));
        host.serverTick();
        assertEquals(List.of("Snapshot", "PartAnimSnapshot"), receivedFor(far));
        snap = lastReceived(S2CIvGhostSnapshot.class);
        assertEquals(List.of(2f, 1f, -0.5f), List.of(snap.yaw, snap.pitch, snap.roll), "small angles are degrees too");
        mark();
        host.serverTick();
        // The third tick after the login adoption sends part values twice; the fourth tick goes
        // back to once.
        assertEquals(List.of("Snapshot", "PartAnimSnapshot", "PartAnimSnapshot"), receivedFor(far));
        mark();
        host.serverTick();
        assertEquals(List.of("Snapshot", "PartAnimSnapshot"), receivedFor(far));

        mark();
        // Adding a lamp under the slot 0 lamp changes the parts list to three entries: outer lamp,
        // inner lamp and propeller.
        ExampleHost.install(((AEntityF_Multipart<?>) far.entity).partsInSlots.get(0), 0, ExampleHost.LAMP);
        host.serverTick();
        assertEquals(List.of("Snapshot", "PartsInit", "PartAnimSnapshot"), receivedFor(far), "a changed parts list is resent");
        assertEquals(3, lastReceived(S2CIvGhostPartsInit.class).parts.size());
    }

    private static <T> T lastReceived(Class<T> type) {
        List<Object> all = BhIvNetwork.CHANNEL.received;
        // Searches from the end, so the newest message of that type wins.
        for (int i = all.size() - 1; i >= 0; i--) if (type.isInstance(all.get(i))) return type.cast(all.get(i));
        return null;
    }

    @Test
    void trackingHandsTheVehicleOverAndDriftingAwayAdoptsIt() {
        // At x 100 the vehicle is inside tracking range, so vanilla sends it and the ghost stream
        // stays quiet.
        BuilderEntityExisting vehicle = host.spawnVehicle(100, 64, 0);
        host.login();
        mark();
        host.serverTick();
        assertEquals(List.of(), receivedFor(vehicle), "inside tracking range it is vanilla's");

        mark();
        ExampleHost.moveVehicle(vehicle, 300, 64, 0);
        host.serverTick();
        // In one tick the vehicle is adopted (three messages) and then streamed (two more), with
        // no StopTracking event needed.
        assertEquals(List.of("Snapshot", "PartsInit", "PartAnimSnapshot", "Snapshot", "PartAnimSnapshot"), receivedFor(vehicle),
                "drifted out of range without StopTracking");

        ExampleHost.moveVehicle(vehicle, 120, 64, 0);
        // StartTracking hands the vehicle back to vanilla, and nothing more is streamed for it.
        ExampleHost.post(new PlayerEvent.StartTracking(host.serverPlayer, vehicle));
        mark();
        host.serverTick();
        assertEquals(List.of(), receivedFor(vehicle));

        mark();
        ExampleHost.moveVehicle(vehicle, 300, 64, 0);
        ExampleHost.post(new PlayerEvent.StopTracking(host.serverPlayer, vehicle));
        // StopTracking adopts the vehicle right away, before any tick.
        assertEquals(List.of("Snapshot", "PartsInit", "PartAnimSnapshot"), receivedFor(vehicle));
        mark();
        // Unlike the login adoption, this one gets no extra resend on the third tick, so three
        // ticks give exactly three part-value messages.
        for (int i = 0; i < 3; i++) host.serverTick();
        assertEquals(3, receivedFor(vehicle).stream().filter("PartAnimSnapshot"::equals).count(), "no late resend");
    }

    @Test
    void leavingTheLevelDespawnsTheGhostOnTheClient() {
        BuilderEntityExisting vehicle = host.spawnVehicle(600, 64, 0);
        host.login();
        assertTrue(IvGhostClientRegistry.get().debugGhosts().stream().anyMatch(g -> g.uuid.equals(vehicle.m_20148_())));
        mark();

        // After the entity is removed and the leave event is posted, the client has a Despawn by
        // the end of the next tick, and the registry no longer holds the ghost.
        host.serverLevel.removeEntity(vehicle);
        ExampleHost.post(new EntityLeaveLevelEvent(vehicle, host.serverLevel));
        host.serverTick();

        assertEquals(List.of("Despawn"), receivedFor(vehicle));
        assertFalse(IvGhostClientRegistry.get().debugGhosts().stream().anyMatch(g -> g.uuid.equals(vehicle.m_20148_())));
    }
}
