// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

/** The running server, set by MinecraftServer's constructor (stand-in) and cleared when it stops. */
public class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    public static MinecraftServer getCurrentServer() { return currentServer; }

    /** Stand-in: the server announces itself here (null when it stops). */
    public static void setCurrentServer(MinecraftServer server) { currentServer = server; }
}
