/*
 * Runs the dual render pass during level rendering, but only when a client world is loaded and the
 * impostor render state reports enabled. The pass gets that frame's partial tick, pose stack and
 * projection matrix.
 */
package com.bralalin.client;

import com.bralalin.render.IvBvrRenderHook;
import com.bralalin.render.IvRenderState;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "bralalin", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BhIvClientEvents {

    private BhIvClientEvents() {}

    @SubscribeEvent
    public static void onLevelRenderOpaque(RenderLevelStageEvent event) {
        var mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        if (!IvRenderState.isEnabled()) return;

        // The event fires once per stage, so this filter makes the pass run a single time per
        // frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }

        float partial        = event.getPartialTick();
        PoseStack poseStack  = event.getPoseStack();
        Matrix4f  projMatrix = event.getProjectionMatrix();

        IvBvrRenderHook.renderDualFromOpaque(partial, poseStack, projMatrix);
    }

   @SubscribeEvent
   public static void onLevelRenderTranslucent(RenderLevelStageEvent event) {
   }

}
