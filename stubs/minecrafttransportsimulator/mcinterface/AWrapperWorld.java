// Stand-in for Immersive Vehicles (1.20.1), not packaged into the mod's jar.
package minecrafttransportsimulator.mcinterface;

/** A world as Immersive Vehicles sees it; this stand-in's light is the same everywhere in it. */
public class AWrapperWorld {
    public int skyLight = 15;
    public int blockLight;

    public AWrapperWorld() {}
}
