// Stand-in for Immersive Vehicles (1.20.1), not packaged into the mod's jar.
package minecrafttransportsimulator.baseclasses;

public class Point3D {
    public double x, y, z;

    public Point3D() {}
    public Point3D(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public Point3D set(double x, double y, double z) { this.x = x; this.y = y; this.z = z; return this; }
    public Point3D set(Point3D other) { return set(other.x, other.y, other.z); }
}
