// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * A player on the server. Chat and action-bar text sent to it (m_213846_ sendSystemMessage and
 * m_5661_ displayClientMessage) goes to the static messageSink, which the console session sets
 * (setMessageSink); by default nothing is shown.
 */
public class ServerPlayer extends Player {
    /** Where text sent to server players ends up (the console session prints it). */
    public interface MessageSink {
        void message(ServerPlayer player, Component text, boolean actionBar);
    }

    private static volatile MessageSink messageSink = (player, text, actionBar) -> { };

    /** server */
    public final MinecraftServer f_8924_;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, new BlockPos(0, 0, 0), 0.0F, profile);
        this.f_8924_ = server;
    }

    /** Stand-in: routes every later message to the given sink (null = drop messages). */
    public static void setMessageSink(MessageSink sink) {
        messageSink = sink == null ? (player, text, actionBar) -> { } : sink;
    }

    public static MessageSink getMessageSink() { return messageSink; }

    /** serverLevel */
    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }

    /** getServer */
    @Override
    public MinecraftServer m_20194_() { return f_8924_; }

    /** sendSystemMessage: to the chat */
    @Override
    public void m_213846_(Component message) { messageSink.message(this, message, false); }

    /** displayClientMessage: to the chat, or above the hotbar when actionBar */
    @Override
    public void m_5661_(Component message, boolean actionBar) { messageSink.message(this, message, actionBar); }

    /**
     * changeDimension: moves the player, at its position, into the target level (which posts
     * EntityJoinLevelEvent and StartTracking there) and posts PlayerEvent.PlayerChangedDimensionEvent.
     * Answers the player, or null when the target is the current level or refused the player.
     */
    public Entity m_5489_(ServerLevel target) {
        ServerLevel from = m_284548_();
        if (target == from) return null;
        ResourceKey<Level> fromKey = from.m_46472_();
        if (!target.m_7967_(this)) return null;
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, fromKey, target.m_46472_()));
        return this;
    }

    /**
     * restoreFrom: when not a death (keepEverything), copies inventory, selected slot and health
     * from the old player (the game keeps more); then posts PlayerEvent.Clone(this, old,
     * wasDeath = !keepEverything) so mods copy their capability data.
     */
    public void m_9015_(ServerPlayer old, boolean keepEverything) {
        if (keepEverything) {
            for (int i = 0; i < old.m_150109_().m_6643_(); i++) {
                m_150109_().m_6836_(i, old.m_150109_().m_8020_(i));
            }
            m_150109_().f_35977_ = old.m_150109_().f_35977_;
            m_21153_(old.m_21223_());
        }
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(this, old, !keepEverything));
    }
}
