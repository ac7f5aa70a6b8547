// Stand-in for Forge 47 (Minecraft 1.20.1), not packaged into the mod's jar.
package net.minecraftforge.network;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class PacketDistributor<T> {
    /** The one player supplied. */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>();
    /** Every player in the dimension supplied. */
    public static final PacketDistributor<ResourceKey<Level>> DIMENSION = new PacketDistributor<>();

    private PacketDistributor() {}

    public PacketTarget with(Supplier<T> input) { return new PacketTarget(this, input.get()); }

    public static final class PacketTarget {
        public final PacketDistributor<?> distributor;
        public final Object input;

        PacketTarget(PacketDistributor<?> distributor, Object input) { this.distributor = distributor; this.input = input; }
    }
}
