// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/** Network events; only the Context handed to SimpleChannel handlers is used. */
public class NetworkEvent extends Event {
    public NetworkEvent() {
    }

    /**
     * What a handler knows about the message it handles: its direction and, for client-to-server
     * messages, the sending player. The stand-in handles messages on the receiving side's (single)
     * thread, so enqueueWork runs the work at once.
     */
    public static class Context {
        private final NetworkDirection direction;
        @Nullable
        private final ServerPlayer sender;
        private boolean packetHandled;

        public Context(NetworkDirection direction, @Nullable ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        public NetworkDirection getDirection() { return direction; }

        /** The sending player for client-to-server messages, null for server-to-client ones. */
        @Nullable
        public ServerPlayer getSender() { return sender; }

        /** Runs the work now; the future is completed, or failed (and the failure rethrown). */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            work.run();
            return CompletableFuture.completedFuture(null);
        }

        public void setPacketHandled(boolean packetHandled) { this.packetHandled = packetHandled; }

        public boolean getPacketHandled() { return packetHandled; }
    }
}
