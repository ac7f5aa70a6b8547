// Stand-in for Minecraft 1.20.1 under its SRG names, not packaged into the mod's jar.
package net.minecraft.world.level;

import net.minecraft.resources.ResourceKey;

public abstract class Level {
    private final ResourceKey<Level> dimension;
    private final boolean isClientSide;
    private long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    /** getGameTime */
    public long m_46467_() { return gameTime; }
    /** dimension */
    public ResourceKey<Level> m_46472_() { return dimension; }
    /** isClientSide */
    public boolean m_5776_() { return isClientSide; }

    public void setGameTime(long gameTime) { this.gameTime = gameTime; }
}
