// Stand-in for Minecraft 1.20.1 under its SRG names, not packaged into the mod's jar.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    class BufferSource implements MultiBufferSource {
        public BufferSource() {}
    }
}
