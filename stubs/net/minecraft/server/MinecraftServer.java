// Stand-in for Minecraft 1.20.1 under its SRG names, not packaged into the mod's jar.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;

public class MinecraftServer {
    private final List<ServerLevel> levels = new ArrayList<>();

    public MinecraftServer(ServerLevel... levels) { this.levels.addAll(List.of(levels)); }

    /** getAllLevels */
    public Iterable<ServerLevel> m_129785_() { return levels; }
}
