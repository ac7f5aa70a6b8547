// Stand-in for Forge 47 (Minecraft 1.20.1), not packaged into the mod's jar.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraftforge.eventbus.api.Event;

import org.joml.Matrix4f;

public class RenderLevelStageEvent extends Event {
    /**
     * Only two stages exist here; in Forge, Stage is a class with many more stages.
     */
    public enum Stage { AFTER_SKY, AFTER_PARTICLES }

    private final Stage stage;
    private final PoseStack poseStack;
    private final Matrix4f projectionMatrix;
    private final float partialTick;

    public RenderLevelStageEvent(Stage stage, PoseStack poseStack, Matrix4f projectionMatrix, float partialTick) {
        this.stage = stage;
        this.poseStack = poseStack;
        this.projectionMatrix = projectionMatrix;
        this.partialTick = partialTick;
    }

    public Stage getStage() { return stage; }
    public PoseStack getPoseStack() { return poseStack; }
    public Matrix4f getProjectionMatrix() { return projectionMatrix; }
    public float getPartialTick() { return partialTick; }
}
