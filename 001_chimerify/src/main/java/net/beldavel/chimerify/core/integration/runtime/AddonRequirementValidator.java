/*
 * Checks, through Forge's ModList, that each supported external mob mod present in the pack has
 * its matching Chimerify addon loaded, collects every gap and throws a single
 * IllegalStateException naming them all.
 */
package net.beldavel.chimerify.core.integration.runtime;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fml.ModList;

public final class AddonRequirementValidator {
    private AddonRequirementValidator() {
    }

    public static void validateOrThrow() {
        ModList modList = ModList.get();
        List<String> missingRequirements = new ArrayList<>();

        requireAddonIfBasePresent(modList, "iceandfire", "chimerify_addon_ice_and_fire", "Chimerify Addon: Ice and Fire",
                missingRequirements);
        requireAddonIfBasePresent(modList, "alexsmobs", "chimerify_addon_alexsmobs", "Chimerify Addon: AlexsMobs",
                missingRequirements);

        // Checking both pairs before throwing lets one message report every missing addon at once.
        if (!missingRequirements.isEmpty()) {
            throw new IllegalStateException("Missing required Chimerify integration addon(s): "
                    + String.join("; ", missingRequirements)
                    + ". Install the matching Chimerify addon for every supported external mob mod present in the pack.");
        }
    }

    private static void requireAddonIfBasePresent(
            ModList modList,
            String baseModId,
            String addonModId,
            String addonDisplayName,
            List<String> missingRequirements
    ) {
        // Nothing is recorded when the base mod is absent or the addon is loaded; otherwise an
        // entry such as "alexsmobs -> Chimerify Addon: AlexsMobs (chimerify_addon_alexsmobs)" is
        // added.
        if (!modList.isLoaded(baseModId) || modList.isLoaded(addonModId)) {
            return;
        }
        missingRequirements.add(baseModId + " -> " + addonDisplayName + " (" + addonModId + ")");
    }
}
