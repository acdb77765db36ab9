// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.server;

import javax.annotation.Nullable;
import java.nio.file.Path;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.server.ServerLifecycleHooks;
import java.util.*;

/**
 * An integrated server reduced to its world state: a world folder, the overworld and the nether,
 * the player list, the command tree and a tick counter. Constructing one makes it the current
 * server (ServerLifecycleHooks.getCurrentServer()).
 *
 * tick() runs one server tick as the game orders it: ServerTickEvent START, then for each level
 * LevelTickEvent START, the level's tick (game time + 1, every entity ticks), LevelTickEvent END,
 * then ServerTickEvent END (the tick counter goes up first, as in the game).
 */
public class MinecraftServer {
    private final Path worldFolder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands;
    private int tickCount;

    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER));
        this.playerList = new PlayerList(this);
        this.commands = new Commands();
        ServerLifecycleHooks.setCurrentServer(this);
    }

    /** getWorldPath: the world folder resolved against the resource (ROOT = the folder itself) */
    public Path m_129843_(LevelResource resource) {
        return worldFolder.resolve(resource.m_78187_()).normalize();
    }

    /** getPlayerList */
    public PlayerList m_6846_() { return playerList; }

    /** overworld */
    public ServerLevel m_129783_() { return levels.get(Level.OVERWORLD); }

    /** getLevel */
    @Nullable
    public ServerLevel m_129880_(ResourceKey<Level> dimension) { return levels.get(dimension); }

    /** getAllLevels */
    public Iterable<ServerLevel> m_129785_() { return levels.values(); }

    /** getCommands */
    public Commands m_129892_() { return commands; }

    /** getTickCount */
    public int m_129921_() { return tickCount; }

    /** Stand-in of tickServer: one server tick (see the class comment). */
    public void tick() {
        tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        for (ServerLevel level : levels.values()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, level));
            level.tick();
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, level));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }
}
