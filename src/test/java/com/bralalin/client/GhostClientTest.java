/*
 * Drives the client ghost registry by sending server packets to the host's player on
 * BhIvNetwork.CHANNEL and then reading the ghost entries back. The static block registers extra
 * vehicle items, so name lookup has loose candidates to resolve to. Each test reloads the mod and
 * runs one client tick on a fresh ExampleHost(12) before it sends anything. The tests cover model
 * creation and variable updates, the cull radius, item lookup, smoothing over time, part trees,
 * level changes and the registry's bookkeeping.
 */
package com.bralalin.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralalin.network.BhIvNetwork;
import com.bralalin.network.S2CIvGhostPartAnimSnapshot;
import com.bralalin.network.S2CIvGhostPartsInit;
import com.bralalin.network.S2CIvGhostSnapshot;

import examplehost.ExampleHost;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import mcinterface1201.BuilderEntityExisting;
import minecrafttransportsimulator.entities.components.AEntityD_Definable;
import minecrafttransportsimulator.entities.components.AEntityF_Multipart;
import minecrafttransportsimulator.entities.instances.APart;
import minecrafttransportsimulator.entities.instances.EntityVehicleF_Physics;
import minecrafttransportsimulator.entities.instances.PartPropeller;
import minecrafttransportsimulator.items.instances.ItemVehicle;
import minecrafttransportsimulator.jsondefs.JSONSubDefinition;
import minecrafttransportsimulator.jsondefs.JSONVehicle;
import minecrafttransportsimulator.packloading.PackParser;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraftforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** What the client makes of the packets it receives. */
class GhostClientTest {
    private ExampleHost host;

    static {
        // Adds demo:van, demo:big_truck and lowpack:car, each with an empty sub-name, so the
        // lookup test has items that only loosely matching names must resolve to.
        for (String[] packSystem : new String[][]{{"demo", "van"}, {"demo", "big_truck"}, {"lowpack", "car"}}) {
            JSONVehicle def = new JSONVehicle();
            def.packID = packSystem[0];
            def.systemName = packSystem[1];
            PackParser.addItem(new ItemVehicle(def, new JSONSubDefinition(""), packSystem[0]));
        }
    }

    @BeforeEach
    void start() throws Exception {
        ExampleHost.loadMod();
        host = new ExampleHost(12);
        host.clientTick();
    }

    private void send(Object msg) {
        // The message goes out to the host's server player, and each test asserts on the client
        // state right after a send, so delivery here happens before send returns.
        BhIvNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> host.serverPlayer), msg);
    }

    private static S2CIvGhostSnapshot snap(UUID id, double x, float yaw, String pack, String system, String sub, S2CIvGhostSnapshot.Var... vars) {
        // Fixes y at 64, pitch and roll at 0, the vehicle entity id at -1 and the texture index at
        // 2. That is why the first test reads textureIndex back as 2.0.
        return new S2CIvGhostSnapshot(id, x, 64, 0, yaw, 0, 0, pack, system, sub, -1, List.of(vars), 2);
    }

    private static IvGhostClientRegistry.GhostEntry ghost(UUID id) {
        // Searches a copy of the registry by UUID; null means no ghost exists for that id.
        return IvGhostClientRegistry.get().debugGhosts().stream().filter(g -> g.uuid.equals(id)).findFirst().orElse(null);
    }

    private static double value(AEntityD_Definable<?> entity, String name) {
        // Reads the named variable from the ghost's model, creating it if it is not there yet.
        return entity.getOrCreateVariable(name).getValue();
    }

    @Test
    void aFarSnapshotMakesAGhostWithTheVehicleModelAndLiveVariables() {
        UUID id = UUID.randomUUID();
        // At x 600 the ghost is past the cull radius, so it is created. The model takes the sent
        // definition and sub-name, "door" is set to 1, and "!door" reads 0 as its NOT.
        send(snap(id, 600, 90, "demo", "cruiser", "_red", new S2CIvGhostSnapshot.Var("door", 1)));
        IvGhostClientRegistry.GhostEntry ge = ghost(id);
        EntityVehicleF_Physics model = assertInstanceOf(EntityVehicleF_Physics.class, ge.ivEntity);
        assertSame(ExampleHost.CRUISER_RED.definition, model.definition);
        assertEquals("_red", model.subDefinition.subName);
        assertEquals(List.of(1.0, 0.0, 2.0), List.of(value(model, "door"), value(model, "!door"), value(model, "textureIndex")));

        // The second frame at x 610 sets door to 0, which flips "!door" to 1. Sending "!horn" as 0
        // sets horn to 1, so a "!" name also drives its base variable.
        send(snap(id, 610, 90, "demo", "cruiser", "_red", new S2CIvGhostSnapshot.Var("door", 0), new S2CIvGhostSnapshot.Var("!horn", 0)));
        assertEquals(List.of(0.0, 1.0), List.of(value(model, "door"), value(model, "!door")));
        assertEquals(List.of(1.0, 0.0), List.of(value(model, "horn"), value(model, "!horn")), "a \"!\" value sets its base to the NOT");
        // Two snapshots give two history frames. x rose by 10 between them, so vx comes out
        // positive, and the averaged gap is positive once there is a real gap.
        assertEquals(2, ge.history.size());
        assertTrue(ge.vx > 0 && ge.ewmaGapMs > 0);
        assertSame(model, ge.ivEntity);

        // x 100 lies inside the cull radius, so the existing ghost is removed, not just left
        // without an update.
        send(snap(id, 100, 90, "demo", "cruiser", "_red"));
        assertNull(ghost(id), "inside the cull radius the ghost is dropped");

        // With f_91073_ set to null, the same far snapshot that created a ghost earlier now leaves
        // the registry empty.
        host.minecraft.f_91073_ = null;
        send(snap(id, 600, 90, "demo", "cruiser", "_red"));
        assertNull(ghost(id), "no client level, nothing happens");
    }

    @Test
    void theCullRadiusIsRenderDistanceTimes16Less8Within24And1024() {
        // Each pair is a setting and the expected radius. Worked: 1 chunk gives 16 - 8 = 8, raised
        // to the floor 24; 12 chunks give 192 - 8 = 184; 100 chunks give 1592, capped at 1024. A
        // ghost at exactly the radius is culled, and one 0.5 farther out is kept.
        for (int[] chunksAndRadius : new int[][]{{1, 24}, {12, 184}, {100, 1024}}) {
            host.minecraft.f_91066_.m_231984_().set(chunksAndRadius[0]);
            UUID inside = UUID.randomUUID();
            UUID outside = UUID.randomUUID();
            send(snap(inside, chunksAndRadius[1], 0, "demo", "cruiser", "_red"));
            send(snap(outside, chunksAndRadius[1] + 0.5, 0, "demo", "cruiser", "_red"));
            assertNull(ghost(inside), "at " + chunksAndRadius[1]);
            assertNotNull(ghost(outside), "past " + chunksAndRadius[1]);
        }
    }

    @Test
    void theVehicleItemIsResolvedFromExactNamesDownToTheIndex() {
        // Each row lists pack, system and sub-name as sent, then the prefix the model must resolve
        // to. The rows cover an exact match, an unknown sub-name falling back to the bare item,
        // "-" meeting "_", a case-only difference, and all upper case.
        String[][] sentAndResolved = {
                {"demo", "cruiser", "_blue", "demo:cruiser_blue"},
                {"demo", "van", "_rusty", "demo:van"},
                {"demo", "Big-Truck", null, "demo:big_truck"},
                {"LowPack", "Car", null, "lowpack:car"},
                {"DEMO", "Cruiser", "_RED", "demo:cruiser_red"}};
        for (String[] c : sentAndResolved) {
            UUID id = UUID.randomUUID();
            send(snap(id, 600, 0, c[0], c[1], c[2]));
            AEntityD_Definable<?> model = (AEntityD_Definable<?>) ghost(id).ivEntity;
            assertNotNull(model, String.join(":", c));
            String resolved = model.definition.packID + ":" + model.definition.systemName + model.subDefinition.subName;
            // The check uses startsWith because the resolved string ends in the sub-name; an item
            // with an empty sub-name still matches its bare prefix.
            assertTrue(resolved.startsWith(c[3]), String.join(":", c) + " gave " + resolved);
        }
    }

    @Test
    void smoothingInterpolatesTurnsTheShortWayAndExtrapolatesAtMost200ms() throws InterruptedException {
        UUID id = UUID.randomUUID();
        // A yaw of 170 followed by -170 is a 20-degree turn across 180; the long way round would
        // pass through 0.
        send(snap(id, 600, 170, "demo", "cruiser", "_red"));
        Thread.sleep(300);
        send(snap(id, 700, -170, "demo", "cruiser", "_red"));
        IvGhostClientRegistry.GhostEntry ge = ghost(id);

        // Drawn 400 ms (twice the packet gap, capped) in the past: between the two frames.
        Thread.sleep(250);
        // About 550 ms after the first frame, the draw time falls roughly 150 ms past it. x should
        // land near 650, and the short turn puts yaw near ±180. Going the long way would put yaw
        // near 0, which fails the check.
        IvGhostClientRegistry.get().tickSmoothing();
        assertTrue(ge.ivEntity.position.x > 600 && ge.ivEntity.position.x < 700, "x " + ge.ivEntity.position.x);
        assertTrue(Math.abs(ge.ivEntity.orientation.angles.y) > 170, "yaw " + ge.ivEntity.orientation.angles.y);

        Thread.sleep(500);
        // The draw time is now about 350 ms past the last frame, but extrapolation stops at 0.2 s.
        // Worked: x = 700 + vx × 0.2.
        IvGhostClientRegistry.get().tickSmoothing();
        assertEquals(700 + ge.vx * 0.2, ge.ivEntity.position.x, 1e-6);
    }

    @Test
    void partsInitReplacesThePartsParentsFirstAndSkipsUnknownItems() {
        UUID id = UUID.randomUUID();
        send(snap(id, 600, 0, "demo", "cruiser", "_red"));
        AEntityF_Multipart<?> model = (AEntityF_Multipart<?>) ghost(id).ivEntity;
        // This part value targets path [0, 0] before any part exists there. It is stored and later
        // applied to the part built at that path.
        send(new S2CIvGhostPartAnimSnapshot(id, List.of(new S2CIvGhostPartAnimSnapshot.PartAnim(new int[]{0, 0},
                List.of(new S2CIvGhostPartAnimSnapshot.NameVal("lamp_brightness", 0.3f))))));
        // This Entry form takes the slot as a plain int; it puts a propeller in top-level slot 1.
        send(new S2CIvGhostPartsInit(id, List.of(new S2CIvGhostPartsInit.Entry(1, "demo", "propeller", null))));
        assertInstanceOf(PartPropeller.class, model.partsInSlots.get(1));

        // This init lists the child [0, 0] before its parent [0], names an item "nothing" that
        // does not resolve, and uses slot 7.
        send(new S2CIvGhostPartsInit(id, List.of(
                new S2CIvGhostPartsInit.Entry(new int[]{0, 0}, "demo", "lamp", null),
                new S2CIvGhostPartsInit.Entry(new int[]{0}, "demo", "lamp", null),
                new S2CIvGhostPartsInit.Entry(new int[]{1}, "demo", "nothing", null),
                new S2CIvGhostPartsInit.Entry(new int[]{7}, "demo", "lamp", null))));
        APart lamp = model.partsInSlots.get(0);
        APart inner = lamp.partsInSlots.get(0);
        // The propeller from the first init is gone and "nothing" created no part, so slot 1 is
        // empty.
        assertNull(model.partsInSlots.get(1), "the earlier parts are cleared, the unknown item skipped");
        // allParts holds the outer lamp before the inner one, so parents are built first even when
        // their entry comes later.
        assertEquals(List.of(lamp, inner), model.allParts);
        assertEquals(0.3, value(inner, "lamp_brightness"), 1e-6, "stored values are wired onto new parts");

        send(new S2CIvGhostPartAnimSnapshot(id, List.of(new S2CIvGhostPartAnimSnapshot.PartAnim(new int[]{0, 0},
                List.of(new S2CIvGhostPartAnimSnapshot.NameVal("lamp_brightness", 0.5f))))));
        // The update reaches only the inner lamp. Its "!" reads 0, and the outer lamp's own
        // variable stays 0.
        assertEquals(List.of(0.5, 0.0, 0.0), List.of(value(inner, "lamp_brightness"), value(inner, "!lamp_brightness"), value(lamp, "lamp_brightness")));
    }

    @Test
    void partValuesFromTheServerAreReadLiveByTheGhostsParts() {
        // A vehicle spawned on the server at x 600 is streamed at login, so the ghost's parts get
        // the server's values: lamp brightness 0.75 and propeller rpm 1200.
        BuilderEntityExisting vehicle = host.spawnVehicle(600, 64, 0);
        host.login();
        AEntityF_Multipart<?> model = (AEntityF_Multipart<?>) ghost(vehicle.m_20148_()).ivEntity;
        APart lamp = model.partsInSlots.get(0);
        assertEquals(List.of(0.75, 0.0), List.of(value(lamp, "lamp_brightness"), value(lamp, "!lamp_brightness")));
        assertEquals(1200.0, value(model.partsInSlots.get(1), "propeller_rpm"));

        ((AEntityF_Multipart<?>) vehicle.entity).partsInSlots.get(0).getOrCreateVariable("lamp_brightness").setTo(0);
        host.serverTick();
        assertEquals(List.of(0.0, 1.0), List.of(value(lamp, "lamp_brightness"), value(lamp, "!lamp_brightness")));
    }

    @Test
    void aNewClientLevelClearsAllGhostsButTheFirstLevelClearsNothing() {
        // With no level present, a client tick and then an entry created for id 4242 are followed
        // by restoring the first level. The entry survives that first level.
        host.minecraft.f_91073_ = null;
        host.clientTick();
        IvGhostClientRegistry.getOrCreate(4242);
        host.minecraft.f_91073_ = host.clientLevel;
        host.clientTick();
        assertFalse(IvGhostClientRegistry.get().debugGhosts().isEmpty());

        // A different ClientLevel object counts as a level change, and every ghost is dropped.
        host.minecraft.f_91073_ = new ClientLevel(ExampleHost.OVERWORLD);
        host.clientTick();
        assertTrue(IvGhostClientRegistry.get().debugGhosts().isEmpty());
    }

    @Test
    void theRegistryKeepsAnEntryPerEntityIdHandsOutCopiesAndRemovesByUuid() {
        // Entries are keyed by entity id: the same id returns the same entry, and a new id returns
        // a new one.
        IvGhostClientRegistry.GhostEntry a = IvGhostClientRegistry.getOrCreate(9001);
        assertSame(a, IvGhostClientRegistry.getOrCreate(9001));
        assertNotSame(a, IvGhostClientRegistry.getOrCreate(9002));

        Collection<IvGhostClientRegistry.GhostEntry> copy = IvGhostClientRegistry.get().debugGhosts();
        // debugGhosts hands out a copy, so clearing it leaves the registry unchanged.
        copy.clear();
        assertTrue(IvGhostClientRegistry.get().debugGhosts().contains(a));

        // After removal by UUID, id 9001 gets a new entry instead of the old one.
        IvGhostClientRegistry.removeByUUID(a.uuid);
        assertFalse(IvGhostClientRegistry.get().debugGhosts().contains(a));
        assertNotSame(a, IvGhostClientRegistry.getOrCreate(9001));
    }
}
