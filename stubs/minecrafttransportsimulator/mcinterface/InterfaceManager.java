// Stand-in for Immersive Vehicles (1.20.1), not packaged into the mod's jar.
package minecrafttransportsimulator.mcinterface;

/** Set by the version interface when Immersive Vehicles loads. */
public class InterfaceManager {
    public static IInterfaceClient clientInterface;
    public static IInterfaceCore coreInterface;
    public static IInterfaceRender renderingInterface;
}
