// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraftforge.client.gui.overlay;

/** The HUD drawer handed to overlays; inert in the stand-in. */
public class ForgeGui {
    public ForgeGui() {
    }
}
