// Stand-in for Immersive Vehicles (1.20.1), not packaged into the mod's jar.
package minecrafttransportsimulator.mcinterface;

public interface IInterfaceCore {
    IWrapperNBT getNewNBTWrapper();
}
