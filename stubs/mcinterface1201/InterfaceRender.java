// Stand-in for Immersive Vehicles (1.20.1), not packaged into the mod's jar.
// Rendering is not done here: what would be drawn is recorded, with where the current pose puts it.
package mcinterface1201;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import minecrafttransportsimulator.baseclasses.Point3D;
import minecrafttransportsimulator.entities.components.AEntityC_Renderable;
import minecrafttransportsimulator.mcinterface.AWrapperWorld;
import minecrafttransportsimulator.mcinterface.IInterfaceRender;
import minecrafttransportsimulator.mcinterface.InterfaceManager;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class InterfaceRender implements IInterfaceRender {
    private static PoseStack matrixStack;
    private static Matrix4f projectionMatrix;
    private static MultiBufferSource.BufferSource renderBuffer;
    private static final Point3D renderCameraOffset = new Point3D();

    /** What was drawn since the last ended batch, and every batch ended so far. */
    private static final List<Draw> pending = new ArrayList<>();
    public static final List<List<Draw>> batches = new ArrayList<>();

    public record Draw(AEntityC_Renderable entity, boolean blending, Vector3f at, float scale, int light, Point3D cameraOffset, Matrix4f projection) {}

    public static void draw(AEntityC_Renderable entity, boolean blending) {
        Matrix4f pose = matrixStack.m_85850_().m_252922_();
        pending.add(new Draw(entity, blending, pose.transformPosition(new Vector3f()), pose.getScale(new Vector3f()).x,
                entity.worldLightValue, new Point3D().set(renderCameraOffset), projectionMatrix));
    }

    /** Ends the batch: what was drawn into renderBuffer reaches the screen. */
    private static void renderBuffers(float partialTicks) {
        if (renderBuffer == null) throw new IllegalStateException("no render buffer set");
        batches.add(new ArrayList<>(pending));
        pending.clear();
    }

    /** Packed as the game packs it: block light in bits 4-7, sky light in bits 20-23. */
    @Override
    public int getLightingAtPosition(Point3D position) {
        AWrapperWorld world = InterfaceManager.clientInterface.getClientWorld();
        return world.blockLight << 4 | world.skyLight << 20;
    }
}
