// Stand-in for Immersive Vehicles (1.20.1), not packaged into the mod's jar.
package minecrafttransportsimulator.entities.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import minecrafttransportsimulator.entities.instances.APart;
import minecrafttransportsimulator.jsondefs.AJSONMultiModelProvider;
import minecrafttransportsimulator.jsondefs.JSONSubDefinition;
import minecrafttransportsimulator.mcinterface.AWrapperWorld;

public abstract class AEntityF_Multipart<JSONDefinition extends AJSONMultiModelProvider> extends AEntityD_Definable<JSONDefinition> {
    /** The part in each of the definition's slots, null where a slot is empty. */
    public final List<APart> partsInSlots;
    /** Every part on this entity, the parts of its parts included. */
    public final List<APart> allParts = new ArrayList<>();

    protected AEntityF_Multipart(AWrapperWorld world, JSONDefinition definition, JSONSubDefinition subDefinition) {
        super(world, definition, subDefinition);
        partsInSlots = new ArrayList<>(Collections.nCopies(definition.parts.size(), null));
    }

    public void addPart(APart part, boolean sendPacket) {
        partsInSlots.set(part.placementSlot, part);
        for (AEntityF_Multipart<?> owner = this; owner != null; owner = owner instanceof APart p ? p.entityOn : null) {
            owner.allParts.add(part);
        }
    }

    public void removePart(APart part, boolean doFinalTick) {
        if (partsInSlots.get(part.placementSlot) == part) partsInSlots.set(part.placementSlot, null);
        for (AEntityF_Multipart<?> owner = this; owner != null; owner = owner instanceof APart p ? p.entityOn : null) {
            owner.allParts.remove(part);
            owner.allParts.removeAll(part.allParts);
        }
        part.isValid = false;
    }
}
