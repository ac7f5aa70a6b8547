// Stand-in for Minecraft 1.20.1 under its SRG names, not packaged into the mod's jar.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Player extends Entity {
    private static final EntityType<Player> PLAYER = new EntityType<>();
    private final GameProfile profile;

    /** A player's UUID is its profile's, on the server and on the client alike. */
    public Player(Level level, GameProfile profile) {
        super(PLAYER, level);
        this.profile = profile;
        this.uuid = profile.getId();
    }

    /** getGameProfile */
    public GameProfile m_36316_() { return profile; }
}
