// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraftforge.client.event;

import javax.annotation.Nullable;

import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.eventbus.api.Event;

/** Posted on the client when its player joins or leaves a server. */
public class ClientPlayerNetworkEvent extends Event {
    @Nullable
    private final LocalPlayer player;

    public ClientPlayerNetworkEvent(@Nullable LocalPlayer player) {
        this.player = player;
    }

    @Nullable
    public LocalPlayer getPlayer() { return player; }

    public static class LoggingIn extends ClientPlayerNetworkEvent {
        public LoggingIn(LocalPlayer player) {
            super(player);
        }
    }

    /** The player may be null when the client leaves before one was made. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut(@Nullable LocalPlayer player) {
            super(player);
        }
    }
}
