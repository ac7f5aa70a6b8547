// Stand-in for Immersive Vehicles (1.20.1), not packaged into the mod's jar.
package minecrafttransportsimulator.jsondefs;

public class JSONVehicle extends AJSONMultiModelProvider {
    public JSONVehicle() {}
}
