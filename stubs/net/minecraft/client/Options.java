// Stand-in for Minecraft 1.20.1 under its SRG names, not packaged into the mod's jar.
package net.minecraft.client;

public class Options {
    private final OptionInstance<Integer> renderDistance;

    public Options(int renderDistanceChunks) { this.renderDistance = new OptionInstance<>(renderDistanceChunks); }

    /** renderDistance */
    public OptionInstance<Integer> m_231984_() { return renderDistance; }
}
