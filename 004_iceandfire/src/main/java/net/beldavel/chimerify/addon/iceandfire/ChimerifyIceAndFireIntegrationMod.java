/*
 * Hands the core a new Ice and Fire bootstrap as soon as Forge constructs this mod class, so the
 * core can run the add-on's integration setup later.
 */
package net.beldavel.chimerify.addon.iceandfire;

import net.beldavel.chimerify.addon.iceandfire.bootstrap.IceAndFireIntegrationBootstrap;
import net.beldavel.chimerify.core.integration.bootstrap.CoreIntegrationBootstrap;
import net.minecraftforge.fml.common.Mod;

@Mod("chimerify_addon_ice_and_fire")
public final class ChimerifyIceAndFireIntegrationMod {
    public static final String MOD_ID = "chimerify_addon_ice_and_fire";

    public ChimerifyIceAndFireIntegrationMod() {
        CoreIntegrationBootstrap.registerBootstrap(new IceAndFireIntegrationBootstrap());
    }
}
