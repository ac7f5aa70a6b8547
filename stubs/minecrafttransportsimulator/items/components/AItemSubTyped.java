// Stand-in for Immersive Vehicles (1.20.1), not packaged into the mod's jar.
package minecrafttransportsimulator.items.components;

import minecrafttransportsimulator.jsondefs.AJSONMultiModelProvider;
import minecrafttransportsimulator.jsondefs.JSONSubDefinition;

/** One item for each sub-type of a definition. */
public abstract class AItemSubTyped<JSONDefinition extends AJSONMultiModelProvider> extends AItemPack<JSONDefinition> {
    public final JSONSubDefinition subDefinition;

    protected AItemSubTyped(JSONDefinition definition, JSONSubDefinition subDefinition, String sourcePackID) {
        super(definition, sourcePackID);
        this.subDefinition = subDefinition;
    }
}
