// Stand-in for Minecraft 1.20.1 under its SRG names, not packaged into the mod's jar.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Camera;

public class EntityRenderDispatcher {
    /** camera */
    public Camera f_114358_ = new Camera();
}
