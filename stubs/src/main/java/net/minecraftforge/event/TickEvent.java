// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraftforge.event;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.LogicalSide;

/** Posted twice per tick, phase START before the tick's work and END after it. */
public class TickEvent extends Event {
    public final LogicalSide side;
    public final TickEvent.Phase phase;

    public TickEvent(LogicalSide side, TickEvent.Phase phase) {
        this.side = side;
        this.phase = phase;
    }

    public enum Phase {
        START, END
    }

    public static class ClientTickEvent extends TickEvent {
        public ClientTickEvent(TickEvent.Phase phase) {
            super(LogicalSide.CLIENT, phase);
        }
    }

    public static class ServerTickEvent extends TickEvent {
        public ServerTickEvent(TickEvent.Phase phase) {
            super(LogicalSide.SERVER, phase);
        }
    }

    /** The side is the player's level's: client for the local player's copy, server otherwise. */
    public static class PlayerTickEvent extends TickEvent {
        public final Player player;

        public PlayerTickEvent(TickEvent.Phase phase, Player player) {
            super(player.m_9236_() != null && player.m_9236_().f_46443_ ? LogicalSide.CLIENT : LogicalSide.SERVER, phase);
            this.player = player;
        }
    }

    public static class LevelTickEvent extends TickEvent {
        public final Level level;

        public LevelTickEvent(LogicalSide side, TickEvent.Phase phase, Level level) {
            super(side, phase);
            this.level = level;
        }
    }
}
