// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.client.gui.narration;

/** Marker for elements that can be narrated; the stand-in narrates nothing. */
public interface NarratableEntry {
    /** isActive. */
    default boolean m_142518_() { return true; }
}
