/*
 * Forge mod entry point whose constructor hands a new alexsmobs integration bootstrap to the core
 * bootstrap registry when the mod is instantiated.
 */
package net.beldavel.chimerify.addon.alexsmobs;

import net.beldavel.chimerify.addon.alexsmobs.bootstrap.AlexsMobsIntegrationBootstrap;
import net.beldavel.chimerify.core.integration.bootstrap.CoreIntegrationBootstrap;
import net.minecraftforge.fml.common.Mod;

@Mod(ChimerifyAlexsMobsIntegrationMod.MOD_ID)
public final class ChimerifyAlexsMobsIntegrationMod {

    public static final String MOD_ID = "chimerify_addon_alexsmobs";

    public ChimerifyAlexsMobsIntegrationMod() {
        CoreIntegrationBootstrap.registerBootstrap(new AlexsMobsIntegrationBootstrap());
    }
}
