// Stand-in for Forge 47 (Minecraft 1.20.1), not packaged into the mod's jar.
package net.minecraftforge.event;

import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.LogicalSide;

public class TickEvent extends Event {
    public enum Phase { START, END }

    /**
     * Forge's TickEvent also carries a tick type, which this stub leaves out.
     */
    public final LogicalSide side;
    public final Phase phase;

    public TickEvent(LogicalSide side, Phase phase) { this.side = side; this.phase = phase; }

    public static class ServerTickEvent extends TickEvent {
        public ServerTickEvent(Phase phase) { super(LogicalSide.SERVER, phase); }
    }

    public static class ClientTickEvent extends TickEvent {
        public ClientTickEvent(Phase phase) { super(LogicalSide.CLIENT, phase); }
    }

    public static class LevelTickEvent extends TickEvent {
        public final Level level;

        public LevelTickEvent(LogicalSide side, Phase phase, Level level) { super(side, phase); this.level = level; }
    }
}
