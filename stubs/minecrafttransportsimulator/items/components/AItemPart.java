// Stand-in for Immersive Vehicles (1.20.1), not packaged into the mod's jar.
package minecrafttransportsimulator.items.components;

import minecrafttransportsimulator.entities.components.AEntityF_Multipart;
import minecrafttransportsimulator.entities.instances.APart;
import minecrafttransportsimulator.entities.instances.PartPropeller;
import minecrafttransportsimulator.jsondefs.JSONPart;
import minecrafttransportsimulator.jsondefs.JSONPartDefinition;
import minecrafttransportsimulator.jsondefs.JSONSubDefinition;
import minecrafttransportsimulator.mcinterface.IWrapperNBT;
import minecrafttransportsimulator.mcinterface.IWrapperPlayer;

public class AItemPart extends AItemSubTyped<JSONPart> {
    public AItemPart(JSONPart definition, JSONSubDefinition subDefinition, String sourcePackID) {
        super(definition, subDefinition, sourcePackID);
    }

    /** A new part of this item's kind for the given slot of the entity; it is not added yet. */
    public APart createPart(AEntityF_Multipart<?> entity, IWrapperPlayer placingPlayer, JSONPartDefinition slotDefinition, IWrapperNBT data) {
        if ("propeller".equals(definition.type)) return new PartPropeller(entity, placingPlayer, slotDefinition, this, data);
        return new APart(entity, placingPlayer, slotDefinition, this, data);
    }
}
