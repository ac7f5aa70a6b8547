// Stand-in for Immersive Vehicles (1.20.1), not packaged into the mod's jar.
package minecrafttransportsimulator.entities.instances;

import minecrafttransportsimulator.entities.components.AEntityF_Multipart;
import minecrafttransportsimulator.items.components.AItemPart;
import minecrafttransportsimulator.jsondefs.JSONPart;
import minecrafttransportsimulator.jsondefs.JSONPartDefinition;
import minecrafttransportsimulator.mcinterface.IWrapperNBT;
import minecrafttransportsimulator.mcinterface.IWrapperPlayer;

public class APart extends AEntityF_Multipart<JSONPart> {
    public final AEntityF_Multipart<?> entityOn;
    public final JSONPartDefinition placementDefinition;
    /** Index of placementDefinition among entityOn's slots. */
    public final int placementSlot;
    public final AItemPart cachedItem;

    public APart(AEntityF_Multipart<?> entityOn, IWrapperPlayer placingPlayer, JSONPartDefinition placementDefinition, AItemPart item, IWrapperNBT data) {
        super(entityOn.world, item.definition, item.subDefinition);
        this.entityOn = entityOn;
        this.placementDefinition = placementDefinition;
        this.placementSlot = entityOn.definition.parts.indexOf(placementDefinition);
        this.cachedItem = item;
        update();
        prevPosition.set(position);
    }

    /** Follows the entity it is on: its slot position off that entity's, and its orientation. */
    public void update() {
        position.set(entityOn.position.x + placementDefinition.pos.x, entityOn.position.y + placementDefinition.pos.y, entityOn.position.z + placementDefinition.pos.z);
        orientation.set(entityOn.orientation);
    }

    /** Sound tones are not played by this stand-in. */
    public void updateTone(boolean recursive) {}
}
