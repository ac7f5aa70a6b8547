// Stand-in for Immersive Vehicles (1.20.1), not packaged into the mod's jar.
package mcinterface1201;

import minecrafttransportsimulator.entities.components.AEntityC_Renderable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** The Minecraft entity that carries an Immersive Vehicles entity in a level. */
public class BuilderEntityExisting extends Entity {
    public AEntityC_Renderable entity;

    public BuilderEntityExisting(EntityType<?> type, Level level) { super(type, level); }
}
