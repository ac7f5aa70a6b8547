/*
 * Forwards render callbacks to the ghost manager's impostor rendering, running each of the opaque
 * and translucent passes at most once per frame token. Both entry points share the two last-frame
 * fields, so a pass already done through render for a token is not repeated by
 * renderDualFromOpaque, and the reverse. Each pass first sets the blending flag on the entity
 * bridge, then hands the pose stack, the projection and a buffer source to the ghost manager.
 */
package com.bralalin.render;

import com.bralalin.client.IvGhostManager;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public final class IvBvrRenderHook {

    private IvBvrRenderHook() {}

    /**
     * Both fields start at Integer.MIN_VALUE. No token built from a non-negative partial tick can
     * equal it, so the first pass of each kind runs.
     */
    private static int lastOpaqueFrame = Integer.MIN_VALUE;
    private static int lastTransFrame = Integer.MIN_VALUE;

    public static void renderDualFromOpaque(float partialTicks, PoseStack poseStack, Matrix4f projectionMatrix) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.m_91104_() || !IvRenderState.isEnabled()) return;

        int frameToken = makeFrameToken(mc.f_91073_.m_46467_(), partialTicks);

        // Here a shadow-like projection skips both passes, while render checks it only for the
        // opaque pass.
        if (isShadowLike(projectionMatrix)) return;

        if (lastOpaqueFrame == frameToken && lastTransFrame == frameToken) return;

        // The opaque pass runs before the translucent one. Each field is set only after its pass
        // returns, so a pass that throws is tried again on the next call with the same token.
        if (lastOpaqueFrame != frameToken) {
            doRender(false, partialTicks, poseStack, projectionMatrix);
            lastOpaqueFrame = frameToken;
        }
        if (lastTransFrame != frameToken) {
            doRender(true, partialTicks, poseStack, projectionMatrix);
            lastTransFrame = frameToken;
        }
    }
    public static void render(boolean blendingEnabled, float partialTicks, PoseStack poseStack, Matrix4f projectionMatrix) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.m_91104_() || !IvRenderState.isEnabled()) return;

        int frameToken = makeFrameToken(mc.f_91073_.m_46467_(), partialTicks);

        if (!blendingEnabled && isShadowLike(projectionMatrix)) return;

        // The token is stored before rendering, so a repeated call in the same frame returns early
        // even if the first render failed.
        if (!blendingEnabled) {
            if (lastOpaqueFrame == frameToken) return;
            lastOpaqueFrame = frameToken;
        } else {
            if (lastTransFrame == frameToken) return;
            lastTransFrame = frameToken;
        }

        doRender(blendingEnabled, partialTicks, poseStack, projectionMatrix);
    }

    private static void doRender(boolean blendingEnabled, float partialTicks, PoseStack poseStack, Matrix4f projectionMatrix) {
        Minecraft mc = Minecraft.m_91087_();

        IvImpostorEntityRenderBridge.get().setBlending(blendingEnabled);

        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();

        IvGhostManager.get().renderImpostors(partialTicks, poseStack, projectionMatrix, buffers);

    }

    /**
     * Matrices with known JOML properties but no perspective bit are treated as a shadow or
     * orthographic pass and skipped. A properties value of 0 means nothing is known, and any
     * failure counts as a normal view.
     */
    private static boolean isShadowLike(Matrix4f m) {
        try {
            int props = m.properties();
            return props != 0 && (props & Matrix4fc.PROPERTY_PERSPECTIVE) == 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static int makeFrameToken(long gameTime, float pt) {
        // The partial tick is scaled into the low bits: 0.25 gives 256, and with game time 100 the
        // token is 100 ^ 256 = 356. Game time is masked to 31 bits so it is non-negative before
        // the XOR.
        int pTok = (int) (pt * 1024.0f);
        return (int) ((gameTime & 0x7FFF_FFFFL) ^ pTok);
    }
}
