// Stand-in for Forge 47 (Minecraft 1.20.1), not packaged into the mod's jar.
package net.minecraftforge.client.event;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Cancelable;

public class RenderPlayerEvent extends PlayerEvent {
    public RenderPlayerEvent(Player player) { super(player); }

    /** Posted before a player is rendered; cancelling it skips the render. */
    @Cancelable
    public static class Pre extends RenderPlayerEvent {
        public Pre(Player player) { super(player); }
    }
}
