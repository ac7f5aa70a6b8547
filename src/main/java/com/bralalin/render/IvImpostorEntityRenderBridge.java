/*
 * Drives the class mcinterface1201.InterfaceRender through reflection so its renderable entities
 * can be drawn from this code. setIVStatics writes a pose stack, a copy of the projection, a
 * buffer source and a camera offset into that class's static fields. renderSingle then updates a
 * vehicle's parts and renders the vehicle and each part against the stored stack. flushIVBuffers
 * calls the class's renderBuffers method. The flag set through setBlending selects the pass for
 * every later render call, and each public method logs and swallows its own failures.
 */
package com.bralalin.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import minecrafttransportsimulator.baseclasses.Point3D;
import minecrafttransportsimulator.entities.components.AEntityC_Renderable;
import minecrafttransportsimulator.entities.components.AEntityF_Multipart;
import minecrafttransportsimulator.entities.instances.APart;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;
import org.slf4j.Logger;

public final class IvImpostorEntityRenderBridge {

    private static final Logger LOG = LogUtils.getLogger();
    private static final IvImpostorEntityRenderBridge INSTANCE = new IvImpostorEntityRenderBridge();
    public static IvImpostorEntityRenderBridge get() { return INSTANCE; }

    private Class<?> clsInterfaceRender;
    private Field fMatrixStack;
    private Field fProjectionMatrix;
    private Field fRenderBuffer;
    private Field fRenderCameraOffset;
    private MethodHandle mhRenderBuffers;
    /**
     * Set only after every field and the method handle are resolved; if any lookup throws, the
     * next call retries the whole resolution.
     */
    private boolean ready;

    /**
     * Volatile, so a value written by setBlending on one thread is seen by a render call on
     * another.
     */
    private volatile boolean blendingEnabled = false;

    private IvImpostorEntityRenderBridge() {}

    private void ensureReflection() throws Throwable {
        if (ready) return;

        clsInterfaceRender = Class.forName("mcinterface1201.InterfaceRender");

        fMatrixStack = clsInterfaceRender.getDeclaredField("matrixStack");
        fProjectionMatrix = clsInterfaceRender.getDeclaredField("projectionMatrix");
        fRenderBuffer = clsInterfaceRender.getDeclaredField("renderBuffer");
        fRenderCameraOffset = clsInterfaceRender.getDeclaredField("renderCameraOffset");

        fMatrixStack.setAccessible(true);
        fProjectionMatrix.setAccessible(true);
        fRenderBuffer.setAccessible(true);
        fRenderCameraOffset.setAccessible(true);

        // Turned into a MethodHandle so flushIVBuffers can call it with invokeExact.
        Method m = clsInterfaceRender.getDeclaredMethod("renderBuffers", float.class);
        m.setAccessible(true);
        mhRenderBuffers = MethodHandles.lookup().unreflect(m);

        ready = true;
    }

    public void setBlending(boolean enabled) {
        blendingEnabled = enabled;
    }

    public void setIVStatics(PoseStack poseStack, Matrix4f projectionMatrix, MultiBufferSource.BufferSource buffer, double camX, double camY, double camZ) {
        try {
            ensureReflection();
            fMatrixStack.set(null, poseStack);
            // A copy is stored, so later changes to the caller's matrix do not reach the stored
            // projection.
            fProjectionMatrix.set(null, new Matrix4f(projectionMatrix));
            fRenderBuffer.set(null, buffer);

            // The camera offset object is written through its set method rather than replaced; if
            // the field does not hold a Point3D, the offset is left unchanged.
            Object p3 = fRenderCameraOffset.get(null);
            if (p3 instanceof Point3D) {
                ((Point3D) p3).set(camX, camY, camZ);
            }
        } catch (Throwable t) {
            LOG.warn("[BH-IVBVR] setting IV render statics failed: {}", t.toString());
        }
    }

    public void renderSingle(AEntityC_Renderable vehicle, float partialTicks) {
        if (vehicle == null) return;
        try {
            ensureReflection();

            // Each valid part's update runs before the vehicle and its parts are rendered.
            tickImpostorParts(vehicle);

            vehicle.render(blendingEnabled, partialTicks);
            if (vehicle instanceof AEntityF_Multipart) {
                AEntityF_Multipart<?> multi = (AEntityF_Multipart<?>) vehicle;
                if (multi.allParts != null) {
                    // Part offsets are taken relative to the vehicle position: a vehicle at x 10
                    // and a part at x 12.5 give a 2.5 translation on x.
                    double vx = vehicle.position.x, vy = vehicle.position.y, vz = vehicle.position.z;
                    // This is the stack stored by setIVStatics. If that was never called it is
                    // null, and the outer catch logs it and ends rendering.
                    PoseStack stack = (PoseStack) fMatrixStack.get(null);
                    for (APart part : multi.allParts) {
                        if (part == null || !part.isValid) continue;
                        double dx = part.position.x - vx;
                        double dy = part.position.y - vy;
                        double dz = part.position.z - vz;

                        // The push and pop wrap each part so one part's translation never carries
                        // into the next. A part's render failure is swallowed, so the pop still
                        // runs.
                        stack.m_85836_();
                        stack.m_85837_(dx, dy, dz);
                        try { part.render(blendingEnabled, partialTicks); } catch (Throwable ignored) {}
                        stack.m_85849_();
                    }
                }
            }
        } catch (Throwable t) {
            LOG.warn("[BH-IVBVR] impostor render failed: {}", t.toString());
        }
    }

    public void flushIVBuffers(float partialTicks) {
        try {
            ensureReflection();
            // invokeExact needs the call-site type (float)void. A different method type throws,
            // and the error is logged.
            mhRenderBuffers.invokeExact(partialTicks);
        } catch (Throwable t) {
            LOG.warn("[BH-IVBVR] IV buffer flush failed: {}", t.toString());
        }
    }
    private void tickImpostorParts(AEntityC_Renderable vehicle) {
        try {
            // This block only checks the type and the part list, and an exception here skips all
            // updates. Below, a failing update skips only that part.
            if (!(vehicle instanceof AEntityF_Multipart<?>)) return;

            AEntityF_Multipart<?> multi = (AEntityF_Multipart<?>) vehicle;
            if (multi.allParts == null) return;
        } catch (Throwable ignored) {
            return;
        }
        AEntityF_Multipart<?> multi = (AEntityF_Multipart<?>) vehicle;
        for (APart part : multi.allParts) {
            if (part == null || !part.isValid) continue;
            try {
                part.update();
            } catch (Throwable t) {
            }
        }
    }
}
