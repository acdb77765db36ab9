// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.server.players;

import javax.annotation.Nullable;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import java.util.*;

/**
 * The players logged in to a server, in login order.
 *
 * placeNewPlayer (stand-in signature: the game's also takes the network connection) puts the
 * player into its level (EntityJoinLevelEvent, StartTracking) and posts PlayerLoggedInEvent.
 * m_11286_ (remove) posts PlayerLoggedOutEvent, takes the player out of its level and the list.
 * m_11236_ (respawn) replaces a player by a fresh one with the same profile, id and UUID in the
 * overworld (or the same level when keepEverything), posting PlayerEvent.Clone from restoreFrom
 * and then PlayerRespawnEvent.
 */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** getPlayers */
    public List<ServerPlayer> m_11314_() { return players; }

    /** getPlayer(UUID) */
    @Nullable
    public ServerPlayer m_11259_(UUID uuid) {
        for (ServerPlayer player : players) {
            if (player.m_20148_().equals(uuid)) return player;
        }
        return null;
    }

    /** getPlayerByName */
    @Nullable
    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer player : players) {
            if (player.m_36316_().getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    /** Stand-in of placeNewPlayer(connection, player): logs the player in. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        player.m_284548_().m_7967_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** remove: logs the player out */
    public void m_11286_(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.m_142687_(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
    }

    /** respawn: answers the new player that replaced the old one */
    public ServerPlayer m_11236_(ServerPlayer old, boolean keepEverything) {
        players.remove(old);
        old.m_142687_(Entity.RemovalReason.DISCARDED);
        ServerLevel level = keepEverything ? old.m_284548_() : server.m_129783_();
        ServerPlayer fresh = new ServerPlayer(server, level, old.m_36316_());
        fresh.m_20234_(old.m_19879_());
        fresh.m_9015_(old, keepEverything);
        if (keepEverything) fresh.m_7678_(old.m_20185_(), old.m_20186_(), old.m_20189_(), old.m_146908_(), old.m_146909_());
        level.m_7967_(fresh);
        players.add(fresh);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, keepEverything));
        return fresh;
    }
}
