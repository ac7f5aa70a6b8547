// Stand-in for Forge 47 (Minecraft 1.20.1), not packaged into the mod's jar.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.EntityEvent;

public class PlayerEvent extends EntityEvent {
    private final Player player;

    public PlayerEvent(Player player) { super(player); this.player = player; }
    @Override public Player getEntity() { return player; }

    public static class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(Player player) { super(player); }
    }

    public static class PlayerRespawnEvent extends PlayerEvent {
        /**
         * Forge's event also tells whether the respawn follows leaving the End.
         */
        public PlayerRespawnEvent(Player player) { super(player); }
    }

    public static class PlayerChangedDimensionEvent extends PlayerEvent {
        /**
         * Forge's event also gives the dimensions left and entered; this stub keeps only the
         * player.
         */
        public PlayerChangedDimensionEvent(Player player) { super(player); }
    }

    public static class StartTracking extends PlayerEvent {
        private final Entity target;

        public StartTracking(Player player, Entity target) { super(player); this.target = target; }
        public Entity getTarget() { return target; }
    }

    public static class StopTracking extends PlayerEvent {
        private final Entity target;

        public StopTracking(Player player, Entity target) { super(player); this.target = target; }
        public Entity getTarget() { return target; }
    }
}
