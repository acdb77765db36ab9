// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * A parsed player selector: a player name (matched without regard to case against the current
 * server's players, as the game's player list does), or "@s" for the source's own player.
 */
public class EntitySelector {
    private final String playerName;
    private final boolean self;

    public EntitySelector(String playerName, boolean self) {
        this.playerName = playerName;
        this.self = self;
    }

    /** findSinglePlayer */
    public ServerPlayer m_121163_(CommandSourceStack source) throws CommandSyntaxException {
        if (self) {
            ServerPlayer player = source.m_230896_();
            if (player == null) {
                throw new CommandSyntaxException("No player was found");
            }
            return player;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null && server.m_6846_() != null) {
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                if (playerName.equalsIgnoreCase(player.m_6302_())) {
                    return player;
                }
            }
        }
        throw new CommandSyntaxException("No player was found");
    }
}
