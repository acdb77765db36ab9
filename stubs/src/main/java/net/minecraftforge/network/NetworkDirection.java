// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraftforge.network;

import net.minecraftforge.fml.LogicalSide;

/** Which way a play-phase message goes; the reception side is the side that handles it. */
public enum NetworkDirection {
    PLAY_TO_SERVER(LogicalSide.SERVER),
    PLAY_TO_CLIENT(LogicalSide.CLIENT);

    private final LogicalSide receptionSide;

    NetworkDirection(LogicalSide receptionSide) {
        this.receptionSide = receptionSide;
    }

    public LogicalSide getReceptionSide() { return receptionSide; }

    public LogicalSide getOriginationSide() {
        return receptionSide == LogicalSide.SERVER ? LogicalSide.CLIENT : LogicalSide.SERVER;
    }
}
