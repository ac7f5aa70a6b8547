// Stand-in for Immersive Vehicles (1.20.1), not packaged into the mod's jar.
package minecrafttransportsimulator.entities.components;

import minecrafttransportsimulator.baseclasses.Point3D;
import minecrafttransportsimulator.baseclasses.RotationMatrix;
import minecrafttransportsimulator.mcinterface.AWrapperWorld;

import mcinterface1201.InterfaceRender;

public abstract class AEntityC_Renderable {
    public final AWrapperWorld world;
    public final Point3D position = new Point3D();
    public final Point3D prevPosition = new Point3D();
    public final RotationMatrix orientation = new RotationMatrix();
    public final RotationMatrix prevOrientation = new RotationMatrix();
    public boolean isValid = true;
    public int ticksExisted;
    /** Packed light the entity is drawn with. */
    public int worldLightValue;

    protected AEntityC_Renderable(AWrapperWorld world) { this.world = world; }

    /** Draws this entity at the origin of the current pose of InterfaceRender.matrixStack. */
    public void render(boolean blendingEnabled, float partialTicks) {
        InterfaceRender.draw(this, blendingEnabled);
    }
}
