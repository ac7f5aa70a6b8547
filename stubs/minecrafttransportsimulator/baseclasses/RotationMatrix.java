// Stand-in for Immersive Vehicles (1.20.1), not packaged into the mod's jar.
package minecrafttransportsimulator.baseclasses;

/** An orientation kept as its angles in degrees: x pitch, y yaw, z roll. */
public class RotationMatrix {
    public final Point3D angles = new Point3D();

    public RotationMatrix set(RotationMatrix other) { angles.set(other.angles); return this; }
    public RotationMatrix setToAngles(Point3D newAngles) { angles.set(newAngles); return this; }
}
