// Stand-in for Minecraft 1.20.1 under its SRG names, not packaged into the mod's jar.
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;

public class Minecraft {
    private static Minecraft instance;

    /** level */
    public ClientLevel f_91073_;
    /** player */
    public LocalPlayer f_91074_;
    /** options */
    public final Options f_91066_;
    private boolean pause;
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final RenderBuffers renderBuffers = new RenderBuffers();

    /** As in the game, the client built last is the one instance. */
    public Minecraft(Options options) {
        this.f_91066_ = options;
        instance = this;
    }

    /** getInstance */
    public static Minecraft m_91087_() { return instance; }
    /** isPaused */
    public boolean m_91104_() { return pause; }
    /** getEntityRenderDispatcher */
    public EntityRenderDispatcher m_91290_() { return entityRenderDispatcher; }
    /** renderBuffers */
    public RenderBuffers m_91269_() { return renderBuffers; }

    public void setPaused(boolean pause) { this.pause = pause; }
}
