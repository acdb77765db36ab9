package net.beldavel.chimerify.core;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraftforge.fml.ModList;

import org.junit.jupiter.api.Test;

class ChimerifyCoreTest {

    /**
     * With iceandfire and alexsmobs in the pack and neither addon, the loader cannot construct
     * the core, and the error names each missing pair. (ModList only grows, so this JVM keeps the
     * two stand-in ids; nothing else in the core's tests reads them.)
     */
    @Test
    void theCoreRefusesToLoadWhenAMobModCameWithoutItsAddonAndNamesEachPair() {
        ModList.addStandInMod("iceandfire");
        ModList.addStandInMod("alexsmobs");

        String error = assertThrows(IllegalStateException.class, ChimerifyCore::new).getMessage();

        assertTrue(error.contains("iceandfire -> Chimerify Addon: Ice and Fire (chimerify_addon_ice_and_fire)"), error);
        assertTrue(error.contains("alexsmobs -> Chimerify Addon: AlexsMobs (chimerify_addon_alexsmobs)"), error);
    }
}
