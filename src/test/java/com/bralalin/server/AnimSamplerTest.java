package com.bralalin.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import examplehost.ExampleHost;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import minecrafttransportsimulator.entities.instances.APart;
import minecrafttransportsimulator.entities.instances.EntityVehicleF_Physics;
import minecrafttransportsimulator.mcinterface.AWrapperWorld;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Per-part sampling by key, and the per-part sampling by path that the server tick sends. */
class AnimSamplerTest {
    private EntityVehicleF_Physics vehicle;

    @BeforeEach
    void build() {
        vehicle = new EntityVehicleF_Physics(new AWrapperWorld(), null, ExampleHost.CRUISER_RED, null);
        APart lamp = ExampleHost.install(vehicle, 0, ExampleHost.LAMP);
        lamp.getOrCreateVariable("lamp_brightness").setTo(0.75);
        ExampleHost.install(lamp, 0, ExampleHost.LAMP);
        ExampleHost.install(vehicle, 1, ExampleHost.PROPELLER).getOrCreateVariable("propeller_rpm").setTo(1200);
    }

    /** The sampler's 16-bit name id, written out from its documented hash. */
    private static short id(String name) {
        int h = 0;
        for (int i = 0; i < name.length(); i++) h = h * 0x9E3779B1 + name.charAt(i);
        return (short) h;
    }

    @Test
    void valuesAreKeyedBySlotAndNameIdAndPropellersAlwaysCarryTheirTwo() {
        // The lamps sit in slot 0 with index 0, so their key is 0, which is skipped.
        assertEquals(Map.of(1 << 16, Map.of(id("propeller_rotation"), 0f, id("propeller_rpm"), 1200f)),
                IvServerGhostAnimSampler.samplePerPartAnimVars(vehicle, 0f));
    }

    @Test
    void partVarsFollowTheSlotChainAndLeaveOutVehicleNames() {
        assertEquals(List.of("[0] {lamp_brightness=0.75}", "[0, 0] {lamp_brightness=0.0}", "[1] {propeller_rotation=0.0, propeller_rpm=1200.0}"),
                IvServerGhostPartVarSampler.sampleByNameWithPaths(vehicle, 0f).stream()
                        .map(pv -> Arrays.toString(pv.path) + " " + pv.vars).toList());
    }
}
