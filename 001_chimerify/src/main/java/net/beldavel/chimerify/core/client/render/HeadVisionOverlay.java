/*
 * Registers a HUD overlay that draws nothing, and reports whether f_91074_'s active chimera has no
 * heads.
 */
package net.beldavel.chimerify.core.client.render;

import java.util.Map;

import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.beldavel.chimerify.core.gameplay.chimera.ChimeraPartStatService;
import net.beldavel.chimerify.core.player.capability.ChimerifyData;
import net.beldavel.chimerify.core.player.capability.ChimerifyProvider;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * Headless-vision HUD overlay; currently draws nothing.
 */
@OnlyIn(Dist.CLIENT)
public final class HeadVisionOverlay {

    private HeadVisionOverlay() { }

    public static final IGuiOverlay OVERLAY = (gui, guiGraphics, partialTick, screenWidth, screenHeight) -> { };

    public static boolean isHeadlessLocalPlayer() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) {
            return false;
        }

        // Returns false when f_91074_ is null or lacks the CHIMERA_DATA capability. A head count
        // of zero or below counts as headless.
        return minecraft.f_91074_.getCapability(ChimerifyProvider.CHIMERA_DATA)
                .map(data -> {
                    Map<String, ChimerifyPart> active = ((ChimerifyData) data).getActiveChimera();
                    return ChimeraPartStatService.countHeads(active) <= 0;
                })
                .orElse(false);
    }
}
