// Stand-in for Minecraft 1.20.1 under its SRG names, not packaged into the mod's jar.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.level.Level;

public class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final int id = ENTITY_COUNTER.incrementAndGet();
    private final EntityType<?> type;
    private final Level level;
    protected UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    private Entity vehicle;
    private boolean removed;

    public Entity(EntityType<?> type, Level level) { this.type = type; this.level = level; }

    /** getUUID */
    public UUID m_20148_() { return uuid; }
    /** getX, getY, getZ */
    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }
    /** getId */
    public int m_19879_() { return id; }
    /** getYRot, getXRot */
    public float m_146908_() { return yRot; }
    public float m_146909_() { return xRot; }
    /** level */
    public Level m_9236_() { return level; }
    /** getType */
    public EntityType<?> m_6095_() { return type; }
    /** getVehicle */
    public Entity m_20202_() { return vehicle; }
    /** isRemoved */
    public boolean m_213877_() { return removed; }

    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    /**
     * Unlike Minecraft, riding here only sets this field: nothing is checked, it always succeeds
     * and the vehicle keeps no passenger list.
     */
    public void startRiding(Entity vehicle) { this.vehicle = vehicle; }
    public void stopRiding() { this.vehicle = null; }
    public void discard() { removed = true; }
}
