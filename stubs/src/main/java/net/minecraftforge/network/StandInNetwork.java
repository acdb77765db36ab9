// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraftforge.network;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

/**
 * Stand-in only (no such class in the game): the link between the one stand-in client and the
 * server, which live in the same JVM and exchange SimpleChannel messages as bytes, synchronously.
 *
 * The console session sets:
 *  - localServerPlayer: the ServerPlayer that the local client's player is on the server. A
 *    sendToServer() message is delivered to the server as sent by this player; while it answers
 *    null (the default: no world joined) such messages are dropped and counted.
 *  - isLocalClient (optional): whether a server player's client is the local client. A
 *    server-to-client message reaches the client side only for that player; messages to any other
 *    player have no client to go to and are dropped and counted. The default compares with
 *    localServerPlayer by identity, so setting localServerPlayer is enough.
 * The counters are for the session's diagnostics.
 */
public final class StandInNetwork {
    public static volatile Supplier<ServerPlayer> localServerPlayer = () -> null;

    public static volatile Function<ServerPlayer, Boolean> isLocalClient =
            player -> player != null && player == localServerPlayer.get();

    public static final AtomicInteger deliveredToServer = new AtomicInteger();
    public static final AtomicInteger deliveredToClient = new AtomicInteger();
    public static final AtomicInteger dropped = new AtomicInteger();

    private StandInNetwork() {
    }
}
