// Stand-in for Immersive Vehicles (1.20.1), not packaged into the mod's jar.
package minecrafttransportsimulator.jsondefs;

public class JSONSubDefinition {
    public String subName;

    public JSONSubDefinition(String subName) { this.subName = subName; }
}
