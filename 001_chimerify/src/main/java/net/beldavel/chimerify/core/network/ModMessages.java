package net.beldavel.chimerify.core.network;

import net.beldavel.chimerify.api.ChimerifyPlatform;
import net.beldavel.chimerify.core.network.c2s.C2SPackets;
import net.beldavel.chimerify.core.network.s2c.S2CPackets;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Owns the mod's single packet channel. It holds no packets itself: C2SPackets and S2CPackets do
 * all the per-packet registration, and callers send through CHANNEL directly.
 */
public final class ModMessages {

    /**
     * Both sides must announce the same string. A client and server that differ refuse each other
     * when the connection is set up, so this changes whenever a packet is added, removed, moved or
     * changes its wire format.
     */
    private static final String PROTOCOL_VERSION = "1";

    /**
     * Null until register() has run during common setup. Anything that sends before that fails
     * with a NullPointerException.
     */
    public static SimpleChannel CHANNEL;

    private ModMessages() {
    }

    /**
     * Creates the "chimerify:main" channel and registers client-to-server packets first, from id 0,
     * then server-to-client packets from the next free id. Both sides run this same code, so the
     * ids match as long as the two lists keep their order. A second call does nothing, because the
     * network registry refuses a second channel with the same name.
     */
    public static void register() {
        if (CHANNEL != null) {
            return;
        }

        CHANNEL = NetworkRegistry.ChannelBuilder
                .named(new ResourceLocation(ChimerifyPlatform.NAMESPACE, "main"))
                .networkProtocolVersion(() -> PROTOCOL_VERSION)
                .clientAcceptedVersions(PROTOCOL_VERSION::equals)
                .serverAcceptedVersions(PROTOCOL_VERSION::equals)
                .simpleChannel();

        int id = 0;
        id = C2SPackets.register(CHANNEL, id);
        S2CPackets.register(CHANNEL, id);
    }
}
