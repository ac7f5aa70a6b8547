// Stand-in for Immersive Vehicles (1.20.1), not packaged into the mod's jar.
package minecrafttransportsimulator.mcinterface;

import minecrafttransportsimulator.baseclasses.Point3D;

public interface IInterfaceRender {
    int getLightingAtPosition(Point3D position);
}
