// Stand-in for Minecraft 1.20.1 under its SRG names, not packaged into the mod's jar.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final Map<Integer, Entity> entitiesById = new HashMap<>();

    public ClientLevel(ResourceKey<Level> dimension) { super(dimension, true); }

    /** getEntity(int) */
    public Entity m_6815_(int id) { return entitiesById.get(id); }

    public void addEntity(int id, Entity e) { entitiesById.put(id, e); }
}
