// Stand-in for Immersive Vehicles (1.20.1), not packaged into the mod's jar.
package minecrafttransportsimulator.items.components;

import minecrafttransportsimulator.jsondefs.AJSONMultiModelProvider;

public abstract class AItemPack<JSONDefinition extends AJSONMultiModelProvider> {
    public final JSONDefinition definition;
    public final String sourcePackID;

    protected AItemPack(JSONDefinition definition, String sourcePackID) {
        this.definition = definition;
        this.sourcePackID = sourcePackID;
    }
}
