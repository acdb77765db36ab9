// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Picks the players a server-to-client message goes to. PLAYER: the one player given.
 * TRACKING_ENTITY_AND_SELF: every player of the current server in the entity's level (the
 * stand-in's players track everything in their level), the entity itself included when it is a
 * player. The players are resolved when the message is sent.
 */
public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(player -> List.of(player));
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>(PacketDistributor::trackingAndSelf);

    private final Function<T, List<ServerPlayer>> targets;

    private PacketDistributor(Function<T, List<ServerPlayer>> targets) {
        this.targets = targets;
    }

    public PacketDistributor.PacketTarget with(Supplier<T> input) {
        return new PacketTarget(() -> targets.apply(input.get()));
    }

    private static List<ServerPlayer> trackingAndSelf(Entity entity) {
        List<ServerPlayer> players = new ArrayList<>();
        if (entity instanceof ServerPlayer self) {
            players.add(self);
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null && server.m_6846_() != null) {
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                if (player != entity && player.m_9236_() == entity.m_9236_()) {
                    players.add(player);
                }
            }
        }
        return players;
    }

    /** The players one send goes to. */
    public static class PacketTarget {
        private final Supplier<List<ServerPlayer>> players;

        PacketTarget(Supplier<List<ServerPlayer>> players) {
            this.players = players;
        }

        public List<ServerPlayer> getPlayers() { return players.get(); }
    }
}
