/*
 * Single-method hook that builds a list of parts from a skin texture, model type and player name;
 * the registry's fallback returns an empty list.
 */
package net.beldavel.chimerify.core.spi;

import java.util.List;

import net.beldavel.chimerify.api.chimera.PlayerModelType;
import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface StarterKitFactoryBridge {
    List<ChimerifyPart> createKit(ResourceLocation skinTexture, PlayerModelType modelType, String playerName);
}
