// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.network.syncher;

/**
 * The value kind of a synched entity data entry. The stand-in never sends entity data over a wire,
 * so a serializer is only a typed marker.
 */
public interface EntityDataSerializer<T> {
}
