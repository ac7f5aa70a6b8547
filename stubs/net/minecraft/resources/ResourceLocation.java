// Stand-in for Minecraft 1.20.1 under its SRG names, not packaged into the mod's jar.
package net.minecraft.resources;

public record ResourceLocation(String namespace, String path) {
    @Override public String toString() { return namespace + ":" + path; }
}
