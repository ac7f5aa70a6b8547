/*
 * Checks what the impostor path hands to InterfaceRender.batches. Each test spawns a vehicle at x
 * 600 and logs in so the client holds its ghost, then clears the batches. Frames are driven by
 * host.renderFrame, by posting RenderLevelStageEvent, or by calling IvBvrRenderHook.render
 * directly, and one partial-tick value counts as one frame. The after-each step turns rendering
 * back on, because IvRenderState is set through a static method and a disabled state would carry
 * into the next test.
 */
package com.bralalin.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import examplehost.ExampleHost;

import java.util.List;

import mcinterface1201.BuilderEntityExisting;
import mcinterface1201.InterfaceRender;
import minecrafttransportsimulator.entities.components.AEntityD_Definable;

import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The ghosts a frame draws, where, and how often. Each test draws at its own partial ticks. */
class ImpostorRenderTest {
    private static final Matrix4f PERSPECTIVE = new Matrix4f().perspective(1.2f, 1.5f, 0.05f, 1024f);
    /**
     * An orthographic matrix, which the hook treats as a shadow pass; the perspective matrix
     * stands for a normal view.
     */
    private static final Matrix4f ORTHO = new Matrix4f().ortho(-100, 100, -100, 100, -100, 100);

    private ExampleHost host;
    private BuilderEntityExisting vehicle;

    @BeforeEach
    void start() throws Exception {
        ExampleHost.loadMod();
        host = new ExampleHost(12);
        host.clientTick();
        vehicle = host.spawnVehicle(600, 64, 0);
        host.login();
        InterfaceRender.batches.clear();
    }

    @AfterEach
    void enable() {
        IvRenderState.setEnabled(true);
    }

    @Test
    void aFrameDrawsTheGhostOnceOpaqueThenTranslucentOnTheSphereOfRadiusR() {
        host.renderFrame(0.5f);
        // Repeating the same partial ticks is still one frame, so there are two batches and not
        // four.
        host.renderFrame(0.5f);

        assertEquals(2, InterfaceRender.batches.size(), "one flush per pass, one frame");
        // The radius is 12 × 16 + 48 = 240. The ghost is drawn along its direction from the camera
        // at y 65.5, which is (600, -1.5, 0), pulled in to distance 240 and scaled by 240 /
        // 600.002, about 0.4.
        double radius = 12 * 16 + 48;
        double scale = radius / new Vector3d(600, 64 - 65.5, 0).length();
        for (int pass = 0; pass < 2; pass++) {
            List<InterfaceRender.Draw> drawn = InterfaceRender.batches.get(pass);
            assertEquals(List.of("cruiser", "lamp", "propeller"),
                    drawn.stream().map(d -> ((AEntityD_Definable<?>) d.entity()).definition.systemName).toList());
            for (InterfaceRender.Draw d : drawn) {
                // Pass 0 draws opaque with no blending, and pass 1 draws translucent.
                assertEquals(pass == 1, d.blending());
                assertEquals(scale, d.scale(), 1e-5);
                // Light is taken from the camera's position, not the ghost's, so every draw
                // carries the same packed value, 12 << 20.
                assertEquals(12 << 20, d.light(), "the camera's light");
                assertEquals(65.5, d.cameraOffset().y);
                assertTrue((d.projection().properties() & Matrix4f.PROPERTY_PERSPECTIVE) != 0);
            }
            assertEquals(radius, drawn.get(0).at().length(), 1e-3);
            // The lamp sits 2 blocks forward in z, so after scaling it is drawn about 0.8 ahead of
            // the vehicle body.
            assertEquals(2 * scale, drawn.get(1).at().z - drawn.get(0).at().z, 1e-4, "the lamp's slot is 2 blocks forward");
        }
    }

    @Test
    void nothingIsDrawnPausedDisabledForAShadowMatrixWithoutALevelOrWithTheRealEntityLoaded() {
        // Each condition uses its own partial tick so that an earlier call cannot hide a later
        // one: paused, disabled, an ortho matrix, the AFTER_SKY stage, no level, and the real
        // vehicle present in the client level.
        host.minecraft.setPaused(true);
        host.renderFrame(0.1f);
        host.minecraft.setPaused(false);
        IvRenderState.setEnabled(false);
        host.renderFrame(0.2f);
        IvRenderState.setEnabled(true);
        ExampleHost.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES, new PoseStack(), ORTHO, 0.3f));
        ExampleHost.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_SKY, new PoseStack(), PERSPECTIVE, 0.4f));
        host.minecraft.f_91073_ = null;
        host.renderFrame(0.6f);
        host.minecraft.f_91073_ = host.clientLevel;
        host.clientLevel.addEntity(vehicle.m_19879_(), vehicle);
        host.renderFrame(0.7f);

        assertEquals(List.of(), InterfaceRender.batches);
    }

    @Test
    void theSinglePassEntryDrawsEachPassOncePerFrameTokenAndFiltersOnlyOpaqueShadows() {
        // At tick 0.25 the ortho opaque call is skipped, the first perspective call draws, the
        // repeat does not, and the translucent ortho call draws because only opaque shadow passes
        // are filtered. renderFrame at the same tick adds nothing, and 0.75 starts a new frame.
        // The result is false, true, false.
        IvBvrRenderHook.render(false, 0.25f, new PoseStack(), ORTHO);
        IvBvrRenderHook.render(false, 0.25f, new PoseStack(), PERSPECTIVE);
        IvBvrRenderHook.render(false, 0.25f, new PoseStack(), PERSPECTIVE);
        IvBvrRenderHook.render(true, 0.25f, new PoseStack(), ORTHO);
        host.renderFrame(0.25f);
        IvBvrRenderHook.render(false, 0.75f, new PoseStack(), PERSPECTIVE);

        assertEquals(List.of(false, true, false), InterfaceRender.batches.stream().map(b -> b.get(0).blending()).toList());
    }
}
