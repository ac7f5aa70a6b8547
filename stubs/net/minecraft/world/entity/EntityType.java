// Stand-in for Minecraft 1.20.1 under its SRG names, not packaged into the mod's jar.
// The production class has none of the method names the mod's tracking-range lookup tries.
package net.minecraft.world.entity;

public class EntityType<T extends Entity> {
    public EntityType() {}
}
