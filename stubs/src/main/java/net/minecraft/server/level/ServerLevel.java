// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.server.level;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import java.util.*;

/**
 * A server-side dimension of a MinecraftServer. Besides Level's behaviour it tracks: whenever an
 * entity joins, every player already in the level starts tracking it (PlayerEvent.StartTracking),
 * and a joining player starts tracking every entity already there (the stand-in has no view
 * distance, so everyone in a level sees everything in it).
 */
public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(false, dimension);
        this.server = server;
    }

    /** getServer */
    @Override
    public MinecraftServer m_7654_() { return server; }

    /** players */
    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entity instanceof ServerPlayer player) players.add(player);
        }
        return players;
    }

    @Override
    public boolean m_7967_(Entity entity) {
        if (!super.m_7967_(entity)) return false;
        for (ServerPlayer player : m_6907_()) {
            if (player != entity) MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, entity));
        }
        if (entity instanceof Player joining) {
            for (Entity other : getAllEntities()) {
                if (other != entity) MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(joining, other));
            }
        }
        return true;
    }

    /** sendParticles: nobody watches particles in the stand-in; answers 0 players reached */
    public <T extends ParticleOptions> int m_8767_(T type, double x, double y, double z, int count,
                                                   double dx, double dy, double dz, double speed) {
        return 0;
    }
}
