/*
 * Plays the client-side response when a morph acquisition entity is collected. If the f_91074_
 * entity's id matches targetPlayerId and the biomass amount is positive, it triggers the biomass
 * HUD pop. Whenever a level is present, it also plays the absorb sound at the entity's position.
 * ClientOnlyHooks reaches it by reflection.
 */
package net.beldavel.chimerify.core.client.event;

import net.beldavel.chimerify.core.client.render.BiomassHudOverlay;
import net.beldavel.chimerify.core.entity.MorphAcquisitionEntity;
import net.beldavel.chimerify.core.registry.sound.ModSounds;
import net.minecraft.client.Minecraft;

public final class MorphAcquisitionClientHooks {
    private MorphAcquisitionClientHooks() {
    }

    public static void onMorphAcquisitionCollected(int targetPlayerId, int biomassAmount, MorphAcquisitionEntity entity) {
        if (entity == null) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        // Zero or negative amounts, or another player's id, skip the HUD pop but still play the
        // sound.
        if (mc.f_91074_ != null && mc.f_91074_.m_19879_() == targetPlayerId && biomassAmount > 0) {
            BiomassHudOverlay.triggerPop(biomassAmount);
        }

        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7785_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), ModSounds.BIOMASS_ABSORB.get(), entity.m_5720_(), 1.0F, 1.0F, false);
        }
    }
}
