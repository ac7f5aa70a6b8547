/*
 * Draws far-off vehicle ghosts from the client ghost registry as impostors, after pruning and
 * smoothing the registry. Each ghost whose real vehicle entity is not loaded is moved along its
 * direction from the camera to a fixed radius and scaled to keep its apparent size. It is then
 * handed to the impostor render bridge, and buffers are flushed once after the loop. Lighting is
 * sampled once at the camera and written into the vehicle and its parts by reflection.
 */
package com.bralalin.client;

import com.bralalin.render.IvImpostorEntityRenderBridge;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Field;

import minecrafttransportsimulator.baseclasses.Point3D;
import minecrafttransportsimulator.entities.components.AEntityC_Renderable;
import minecrafttransportsimulator.entities.components.AEntityF_Multipart;
import minecrafttransportsimulator.entities.instances.APart;
import minecrafttransportsimulator.mcinterface.InterfaceManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joml.Matrix4f;
import org.joml.Vector3d;

public final class IvGhostManager {
    private static final Logger LOG = LogManager.getLogger("BH-IVBVR-MGR");
    private static final IvGhostManager INSTANCE = new IvGhostManager();

    private IvGhostManager() {}
    public static IvGhostManager get() { return INSTANCE; }

    /**
     * Time of the last debug log, limiting that log to about one per second.
     */
    private long lastInfoTickMs = 0L;

    public void renderImpostors(float partialTicks, PoseStack poseStack, Matrix4f projectionMatrix, MultiBufferSource.BufferSource buffer) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;

        IvGhostClientRegistry.get().pruneGhostsNearPlayer();
        IvGhostClientRegistry.get().tickSmoothing();
        Vector3d camPos = new Vector3d(mc.m_91290_().f_114358_.m_90583_().m_7096_(), mc.m_91290_().f_114358_.m_90583_().m_7098_(), mc.m_91290_().f_114358_.m_90583_().m_7094_());

        // One light value serves the whole pass; it is sampled at the camera rather than at each
        // ghost, so distant impostors share the viewer's lighting.
        int camPackedLight  = sampleLightAt(camPos.x, camPos.y, camPos.z);

        int   chunks = currentRenderDistanceChunks();
        // Impostor radius in blocks; for example, 12 chunks gives 12 * 16 + 48 = 240.
        double R     = chunks * 16 + 48.0;

        int drawn = 0;
        for (var ge : IvGhostClientRegistry.get().allGhosts()) {
            if (ge == null || ge.ivEntity == null) continue;

            // A non-negative id whose entity is present in the client level means the real vehicle
            // is being rendered, so its ghost is skipped.
            if (ge.vehicleEntityId >= 0) {
                Entity real = mc.f_91073_.m_6815_(ge.vehicleEntityId);
                if (real != null) { continue; }
            }

            double dx = ge.x - camPos.x;
            double dy = ge.y - camPos.y;
            double dz = ge.z - camPos.z;
            double dist = Math.sqrt(dx*dx + dy*dy + dz*dz);
            if (dist <= 1e-6) continue;

            // Scaling before translating puts the ghost at dx * s, exactly R blocks out. With R
            // 240, a ghost 960 blocks away is drawn at 240 blocks at a quarter size, and one
            // nearer than R is pushed out and enlarged.
            double s  = R / dist;

            applyPackedLight(ge.ivEntity, camPackedLight);

            poseStack.m_85836_();
            poseStack.m_85841_((float) s, (float) s, (float) s);
            poseStack.m_85837_(dx, dy, dz);
            // Render failures for one ghost are swallowed so the pose stack is still popped and
            // the remaining ghosts are still drawn.
            try {
                IvImpostorEntityRenderBridge.get().setIVStatics(poseStack, projectionMatrix, buffer, camPos.x, camPos.y, camPos.z);
                IvImpostorEntityRenderBridge.get().renderSingle(ge.ivEntity, partialTicks);
            } catch (Throwable ignored) {}
            poseStack.m_85849_();

            drawn++;
        }

        if (drawn > 0) {
            IvImpostorEntityRenderBridge.get().flushIVBuffers(partialTicks);
        }

        if (drawn > 0 && shouldInfoTick()) {
            LOG.debug("[BH-IVBVR] impostor pass drew {} ghosts @R≈{} blocks.", drawn, (int) R);
        }
    }

    private static int sampleLightAt(double x, double y, double z) {
        try {
            Point3D p = new Point3D(x, y, z);
            return InterfaceManager.renderingInterface.getLightingAtPosition(p);
        } catch (Throwable t) {
            return 0xF000F0;
        }
    }

    /**
     * Writes the first existing int field among the three names, for the root and for each valid
     * part separately.
     */
    private static void applyPackedLight(AEntityC_Renderable root, int packed) {
        if (root == null) return;

        if (!trySetInt(root, "worldLightOverride", packed)) {
            if (!trySetInt(root, "worldLightValue", packed)) {
                trySetInt(root, "packedLight", packed);
            }
        }

        if (root instanceof AEntityF_Multipart<?> multi
                && multi.allParts != null) {
            for (APart p : multi.allParts) {
                if (p == null || !p.isValid) continue;
                if (!trySetInt(p, "worldLightOverride", packed)) {
                    if (!trySetInt(p, "worldLightValue", packed)) {
                        trySetInt(p, "packedLight", packed);
                    }
                }
            }
        }
    }

    /**
     * Returns false, rather than throwing, when the field is missing, is not int-typed, or cannot
     * be set.
     */
    private static boolean trySetInt(Object target, String fieldName, int value) {
        try {
            Field f = findFieldRecursive(target.getClass(), fieldName);
            if (f == null) return false;
            Class<?> t = f.getType();
            if (t != int.class && t != Integer.class) return false;
            f.setAccessible(true);
            f.setInt(target, value);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Walks up the superclass chain because getDeclaredField only sees fields declared on that
     * exact class, including private ones.
     */
    private static Field findFieldRecursive(Class<?> cls, String name) {
        Class<?> c = cls;
        while (c != null) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                c = c.getSuperclass();
            }
        }
        return null;
    }

    private boolean shouldInfoTick() {
        long now = System.currentTimeMillis();
        if (now - lastInfoTickMs >= 1000) { lastInfoTickMs = now; return true; }
        return false;
    }

    /** Read the client render distance (chunks). */
    private static int currentRenderDistanceChunks() {
        // Falls back to 8 chunks if the options cannot be read, and the result is kept within 2 to
        // 128.
        int chunks = 8;
        try {
            var opts = Minecraft.m_91087_().f_91066_;
            chunks = opts.m_231984_().m_231551_();
        } catch (Throwable ignored) {}
        return clamp(chunks, 2, 128);
    }

    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }
}
