// Stand-in for Minecraft 1.20.1 under its SRG names, not packaged into the mod's jar.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final List<Entity> entities = new ArrayList<>();
    private final List<ServerPlayer> players = new ArrayList<>();

    public ServerLevel(ResourceKey<Level> dimension) { super(dimension, false); }

    /** getAllEntities */
    public Iterable<Entity> m_8583_() { return entities; }
    /** players */
    public List<ServerPlayer> m_6907_() { return players; }

    /**
     * Unlike Minecraft, this posts no EntityJoinLevelEvent and returns nothing, so every entity is
     * added.
     */
    public void addFreshEntity(Entity e) {
        entities.add(e);
        if (e instanceof ServerPlayer p) players.add(p);
    }

    public void removeEntity(Entity e) {
        entities.remove(e);
        players.remove(e);
        e.discard();
    }
}
