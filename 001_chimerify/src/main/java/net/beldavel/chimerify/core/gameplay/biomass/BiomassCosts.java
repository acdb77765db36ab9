package net.beldavel.chimerify.core.gameplay.biomass;

import java.util.Map;

import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.beldavel.chimerify.core.gameplay.chimera.ChimeraPartStatService;
import net.beldavel.chimerify.core.gameplay.chimera.MutationChangeSet;
import net.beldavel.chimerify.core.gameplay.chimera.MutationDiffCalculator;

/**
 * Central source for Biomass prices used across the mod.
 *
 * <ul>
 *   <li><b>Incubation</b> is flat — every Meal costs the same.</li>
 *   <li><b>Mutation</b> scales with the size of the parts being added.</li>
 * </ul>
 *
 * <p><b>Base rate.</b> The total size of added parts is multiplied by
 * {@link #MUTATION_COST_MULTIPLIER} (5×).</p>
 *
 * <p><b>Adaptivity discount.</b> A portion of the mutation cost is refunded
 * based on the <i>total Adaptivity</i> of the destination build. At ≤10 there
 * is no discount; at ≥100 it's 30 % off, ramping linearly in between.</p>
 */
public final class BiomassCosts {

    /** Flat cost of starting an incubation with a Meal (absorb or mutation). */
    public static final int INCUBATION_COST = 10;

    /**
     * Base multiplier applied to the total <i>size</i> of the parts added
     * by a mutation.
     */
    public static final float MUTATION_COST_MULTIPLIER = 5.0f;

    // ── Adaptivity discount curve ──────────────────────────────────────────
    /** Total adaptivity at or below this threshold grants no discount. */
    private static final int ADAPTIVITY_DISCOUNT_START = 10;
    /** Total adaptivity at or above this threshold grants the full discount. */
    private static final int ADAPTIVITY_DISCOUNT_MAX_AT = 100;
    /** Maximum fraction of the cost refunded at/above {@link #ADAPTIVITY_DISCOUNT_MAX_AT}. */
    private static final float ADAPTIVITY_DISCOUNT_CAP = 0.30f;

    private BiomassCosts() {}

    /**
     * Compute the Biomass cost of transitioning between two loadouts.
     * The cost is proportional to the total size of the parts added in the
     * destination build, reduced by a Total-Adaptivity discount
     * (see class docs). Returns {@code 0} if no parts are being added;
     * otherwise at least {@code 1}.
     */
    public static int calculateMutationCostFromLoadouts(
            Map<String, ChimerifyPart> currentParts,
            Map<String, ChimerifyPart> newParts) {

        // Only added parts are priced. Removed and unchanged parts add nothing.
        MutationChangeSet diff = MutationDiffCalculator.calculateDiff(currentParts, newParts);

        float totalNewSize = 0f;
        for (ChimerifyPart p : diff.addedParts().values()) {
            totalNewSize += calculatePartMutationCost(p);
        }

        // Example: added sizes totalling 8 give a base cost of 40. A total under 0.1 rounds to 0,
        // which makes the mutation free.
        int baseCost = Math.round(totalNewSize * MUTATION_COST_MULTIPLIER);
        if (baseCost <= 0) return 0;

        // Adaptivity discount: higher total adaptivity of the new build → cheaper.
        int adaptivity = resolveAdaptivityTotal(newParts);
        float discount = computeAdaptivityDiscount(adaptivity);
        // Example: adaptivity 55 gives t = 45/90 = 0.5 and a discount of 0.15, so a base cost of
        // 40 becomes round(34.0) = 34.
        int discounted = Math.round(baseCost * (1.0f - discount));
        // The discount never exceeds 30 %, so this floor only matters for very small base costs.
        return Math.max(1, discounted);
    }

    /**
     * Mutation cost sourced directly from each part's {@code getSize()}.
     */
    public static float calculatePartMutationCost(ChimerifyPart part) {
        if (part == null) return 0f;
        return part.getSize();
    }

    /**
     * Returns the discount fraction (0..{@link #ADAPTIVITY_DISCOUNT_CAP}) earned
     * by a build with this total Adaptivity. Ramps linearly between the start
     * and max thresholds; clamped outside the range.
     */
    public static float computeAdaptivityDiscount(int adaptivityTotal) {
        if (adaptivityTotal <= ADAPTIVITY_DISCOUNT_START) return 0f;
        float t = (adaptivityTotal - ADAPTIVITY_DISCOUNT_START)
                / (float) (ADAPTIVITY_DISCOUNT_MAX_AT - ADAPTIVITY_DISCOUNT_START);
        // Totals above 100 would otherwise push t past 1 and the discount past the 30 % cap.
        t = Math.max(0f, Math.min(1f, t));
        return t * ADAPTIVITY_DISCOUNT_CAP;
    }

    /** Assigns part stats and sums the adaptivity across the loadout. */
    private static int resolveAdaptivityTotal(Map<String, ChimerifyPart> loadout) {
        if (loadout == null || loadout.isEmpty()) return 0;
        // This assigns stats onto the parts in the loadout before they are summed, so it changes
        // the map's parts.
        ChimeraPartStatService.assignForLoadout(loadout);
        return ChimeraPartStatService.sumLoadoutStats(loadout).adaptivity();
    }
}
