// Stand-in for Immersive Vehicles (1.20.1), not packaged into the mod's jar.
package minecrafttransportsimulator.jsondefs;

public class JSONPart extends AJSONMultiModelProvider {
    /** The part's kind, such as "generic" or "propeller". */
    public String type = "generic";

    public JSONPart() {}
}
