// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import java.util.function.BiConsumer;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

/**
 * The player this client controls (the game's constructor also takes the connection and stats).
 * Text shown to it (displayClientMessage) goes to the static messageSink, which the console
 * session sets; the game puts it in the chat, or above the hotbar when actionBar.
 */
public class LocalPlayer extends AbstractClientPlayer {
    /** Stand-in hook: receives (text, actionBar) for every message shown to the local player. */
    public static volatile BiConsumer<Component, Boolean> messageSink = (text, actionBar) -> { };

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** displayClientMessage */
    @Override
    public void m_5661_(Component message, boolean actionBar) {
        messageSink.accept(message, actionBar);
    }
}
