/*
 * Derives five stats per chimera part (health, intellect, agility, strength, adaptivity) from the
 * part's cube geometry and resolved slot, then writes them back onto the parts. The assign entry
 * points gather each distinct part reachable from a loadout map or a root part. They compute raw
 * stats per part using counts and average sizes taken across the whole group. Each stat is then
 * scaled by a factor built once from a starter kit, so that the kit's total for that stat becomes
 * ten. Rounding is rebalanced so each stat's column sums to the rounded scaled total. The other
 * public methods only read counts, sizes or summed stats and do not change parts.
 */
package net.beldavel.chimerify.core.gameplay.chimera;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.beldavel.chimerify.api.chimera.CanonicalPartSlot;
import net.beldavel.chimerify.api.chimera.PlayerModelType;
import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.beldavel.chimerify.core.spi.CoreBridgeRegistry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class ChimeraPartStatService {
    /**
     * Column indices into the per-part output rows and into RawPartStats.value; STAT_COUNT is the
     * number of columns walked during normalization.
     */
    private static final int STAT_HEALTH = 0;
    private static final int STAT_INTELLECT = 1;
    private static final int STAT_AGILITY = 2;
    private static final int STAT_STRENGTH = 3;
    private static final int STAT_ADAPTIVITY = 4;
    private static final int STAT_COUNT = 5;

    /**
     * Biomass whose absolute size ratio log1p(biomass)/log1p(96) equals exactly 1 in
     * computePartSizeScore.
     */
    private static final float ABSOLUTE_BIOMASS_REFERENCE = 96.0F;
    /**
     * safeScale scales each stat's raw total across the baseline kit to this value.
     */
    private static final int BASELINE_TARGET_TOTAL = 10;
    /**
     * Bounds for every assigned stat; rebalancing never moves a value past them.
     */
    private static final int PART_STAT_MIN = -20;
    private static final int PART_STAT_MAX = 100;
    /**
     * Passed to the starter kit bridge by both baseline builds; it is declared above the next two
     * fields because their initializers run in declaration order during class initialization and
     * read it.
     */
    private static final ResourceLocation BASELINE_TEXTURE =
            new ResourceLocation("chimerify", "player_skin");
    /**
     * Largest biomass in the baseline kit, used as the reference for relative size. It must be
     * initialized before BASELINE_SCALING because buildBaselineScaling reaches it through
     * computeRawProfiles. In the other order it would still read 0, and Math.max(1, ...) would
     * silently use 1.
     */
    private static final float SIZE_NORMALIZATION_REFERENCE = computeBaselineMaxBiomass();
    /**
     * Per-stat factors from the baseline kit, or all 1.0 if kit creation throws or yields no
     * parts.
     */
    private static final BaselineScaling BASELINE_SCALING = buildBaselineScaling();

    private ChimeraPartStatService() {}

    /**
     * All parts under every map value are assigned as one group, so leg and limb counts span the
     * whole loadout rather than one subtree.
     */
    public static void assignForLoadout(Map<String, ChimerifyPart> activeParts) {
        List<ChimerifyPart> nodes = collectUniqueParts(activeParts);
        assignForNodes(nodes);
    }

    /**
     * A null root is ignored; otherwise only this tree forms the group used for counts and
     * normalization.
     */
    public static void assignForPartTree(ChimerifyPart root) {
        if (root == null) {
            return;
        }
        List<ChimerifyPart> nodes = new ArrayList<>();
        collectRecursive(root, nodes, new IdentityHashMap<>());
        assignForNodes(nodes);
    }

    /**
     * Sums the per-part stat getters over each distinct part once, so a part reachable through two
     * map entries is not counted twice.
     */
    public static PartStatsTotals sumLoadoutStats(Map<String, ChimerifyPart> activeParts) {
        List<ChimerifyPart> nodes = collectUniqueParts(activeParts);
        int health = 0;
        int intellect = 0;
        int agility = 0;
        int strength = 0;
        int adaptivity = 0;
        for (ChimerifyPart part : nodes) {
            if (part == null) {
                continue;
            }
            health += part.getStatHealth();
            intellect += part.getStatIntellect();
            agility += part.getStatAgility();
            strength += part.getStatStrength();
            adaptivity += part.getStatAdaptivity();
        }
        return new PartStatsTotals(health, intellect, agility, strength, adaptivity);
    }

    /**
     * Counts use resolveSlotType, so a part with no canonical slot is counted by its category, its
     * source path, or the LIMB default.
     */
    public static int countHeads(Map<String, ChimerifyPart> activeParts) {
        return countBySlot(collectUniqueParts(activeParts), CanonicalPartSlot.HEAD);
    }

    public static int countLegs(Map<String, ChimerifyPart> activeParts) {
        return countBySlot(collectUniqueParts(activeParts), CanonicalPartSlot.LEG);
    }

    public static int countLimbs(Map<String, ChimerifyPart> activeParts) {
        return countBySlot(collectUniqueParts(activeParts), CanonicalPartSlot.LIMB);
    }

    /**
     * Mean size score of the resolved leg parts, or 0 when there are none.
     */
    public static float averageLegSize(Map<String, ChimerifyPart> activeParts) {
        return averageSizeBySlot(collectUniqueParts(activeParts), CanonicalPartSlot.LEG);
    }

    public static float averageLimbSize(Map<String, ChimerifyPart> activeParts) {
        return averageSizeBySlot(collectUniqueParts(activeParts), CanonicalPartSlot.LIMB);
    }

    /**
     * Returns the largest size score among body parts, not a sum or mean, and 0 when no part
     * resolves to BODY.
     */
    public static float bodySize(Map<String, ChimerifyPart> activeParts) {
        List<ChimerifyPart> nodes = collectUniqueParts(activeParts);
        // The floor of 1 keeps the relative ratio in computePartSizeScore from dividing by a
        // reference below 1.
        float maxBiomass = Math.max(1.0F, SIZE_NORMALIZATION_REFERENCE);
        float best = 0.0F;
        for (ChimerifyPart part : nodes) {
            if (part == null || resolveSlotType(part) != CanonicalPartSlot.BODY) {
                continue;
            }
            float biomass = resolvePartBiomass(part);
            best = Math.max(best, computePartSizeScore(biomass, maxBiomass));
        }
        return best;
    }

    public static boolean hasAnyHead(Map<String, ChimerifyPart> activeParts) {
        return countHeads(activeParts) > 0;
    }

    /**
     * Public view of the same metrics the stat formulas use, computed over the deduplicated parts.
     */
    public static LoadoutPartMetrics computeLoadoutMetrics(Map<String, ChimerifyPart> activeParts) {
        List<ChimerifyPart> nodes = collectUniqueParts(activeParts);
        return computeLoadoutMetrics(nodes, Math.max(1.0F, SIZE_NORMALIZATION_REFERENCE));
    }

    /**
     * Returns an empty list for a null or empty map; one visited map is shared across all roots,
     * so overlap between roots is collected once.
     */
    private static List<ChimerifyPart> collectUniqueParts(Map<String, ChimerifyPart> activeParts) {
        List<ChimerifyPart> nodes = new ArrayList<>();
        if (activeParts == null || activeParts.isEmpty()) {
            return nodes;
        }

        IdentityHashMap<ChimerifyPart, Boolean> visited = new IdentityHashMap<>();
        for (ChimerifyPart root : activeParts.values()) {
            collectRecursive(root, nodes, visited);
        }
        return nodes;
    }

    /**
     * Depth-first preorder walk. Because visited compares by identity, two equal but distinct part
     * objects are both kept, while a repeated instance or a cycle is cut off.
     */
    private static void collectRecursive(
            ChimerifyPart part,
            List<ChimerifyPart> out,
            IdentityHashMap<ChimerifyPart, Boolean> visited
    ) {
        if (part == null || out == null || visited == null) {
            return;
        }
        // put returns the previous value, which is non-null only when this exact instance was
        // already seen.
        if (visited.put(part, Boolean.TRUE) != null) {
            return;
        }
        out.add(part);
        if (part.children == null || part.children.isEmpty()) {
            return;
        }
        for (ChimerifyPart child : part.children.values()) {
            collectRecursive(child, out, visited);
        }
    }

    /**
     * Nothing is written to any part when the group is empty.
     */
    private static void assignForNodes(List<ChimerifyPart> nodes) {
        if (nodes == null || nodes.isEmpty()) {
            return;
        }

        List<RawPartStats> rawProfiles = computeRawProfiles(nodes);
        if (rawProfiles.isEmpty()) {
            return;
        }

        applyBaselineNormalization(rawProfiles);
    }

    /**
     * Metrics are computed once over the whole group before the loop, so every leg sees the same
     * leg count and average. Null entries are skipped, so the profile list can be shorter than
     * nodes.
     */
    private static List<RawPartStats> computeRawProfiles(List<ChimerifyPart> nodes) {
        List<RawPartStats> profiles = new ArrayList<>();
        if (nodes == null || nodes.isEmpty()) {
            return profiles;
        }

        float maxBiomass = Math.max(1.0F, SIZE_NORMALIZATION_REFERENCE);
        LoadoutPartMetrics metrics = computeLoadoutMetrics(nodes, maxBiomass);
        for (ChimerifyPart part : nodes) {
            if (part == null) {
                continue;
            }
            profiles.add(computeRawForPart(part, maxBiomass, metrics));
        }
        return profiles;
    }

    private static RawPartStats computeRawForPart(ChimerifyPart part, float maxBiomass, LoadoutPartMetrics metrics) {
        CanonicalPartSlot type = resolveSlotType(part);
        float biomass = resolvePartBiomass(part);
        float sizeScore = computePartSizeScore(biomass, maxBiomass);
        // baseSize is sizeScore passed through Mth.m_14036_ with bounds 0 and 1. overflowSize is
        // the part of the score above 1, so large parts keep gaining stats at the separate
        // overflow rates.
        float baseSize = Mth.m_14036_(sizeScore, 0.0F, 1.0F);
        float overflowSize = Math.max(0.0F, sizeScore - 1.0F);

        int health = 0;
        int intellect = 0;
        int agility = 0;
        int strength = 0;
        int adaptivity = 0;

        switch (type) {
            case HEAD -> {
                // Example with baseSize 0.5 and no overflow: health round(2.0) = 2 and intellect
                // 14 + round(8.0) = 22.
                health = Math.round(1.0F + 2.0F * baseSize + 3.0F * overflowSize);
                intellect = 14 + Math.round(16.0F * baseSize + 16.0F * overflowSize);
            }
            case BODY -> {
                health = 20 + Math.round(18.0F * baseSize + 26.0F * overflowSize);
                agility = Math.round(2.0F * baseSize + 3.0F * overflowSize);
                adaptivity = 8 + Math.round(14.0F * baseSize + 18.0F * overflowSize);
            }
            case LEG -> {
                int legCount = metrics != null ? metrics.legCount() : 0;
                // Total bonus by leg count: one leg gives -8, two give 0, three give 4 and four or
                // more give 8. The total is split evenly: three legs get round(1.33) = 1 each, and
                // five get round(1.6) = 2 each.
                int legCountTotalBonus = legCount <= 0 ? 0 : (legCount == 1 ? -8 : (legCount == 2 ? 0 : (legCount == 3 ? 4 : 8)));
                int legCountShare = legCount > 0 ? Math.round(legCountTotalBonus / (float) legCount) : 0;
                float avgLeg = metrics != null ? metrics.averageLegSize() : 0.0F;
                // Legs averaging size 1.5 add round(1.5) = 2 each; an average of 0.5 gives
                // round(-1.5) = -1; null metrics give an average of 0 and so -3.
                int sizeSynergy = Math.round((avgLeg - 1.0F) * 3.0F);
                health = Math.round(1.0F + 2.0F * baseSize + 3.0F * overflowSize);
                agility = 7 + legCountShare + sizeSynergy + Math.round(10.0F * baseSize + 8.0F * overflowSize);
            }
            // UNKNOWN shares the limb formula; resolveSlotType only returns the four named slots,
            // so this arm also covers the LIMB fallback.
            case LIMB, UNKNOWN -> {
                int limbCount = metrics != null ? metrics.limbCount() : 0;
                // Same split as legs but with one limb at -6, so three limbs still get round(4 /
                // 3) = 1 each.
                int limbCountTotalBonus = limbCount <= 0 ? 0 : (limbCount == 1 ? -6 : (limbCount == 2 ? 0 : (limbCount == 3 ? 4 : 8)));
                int limbCountShare = limbCount > 0 ? Math.round(limbCountTotalBonus / (float) limbCount) : 0;
                float avgLimb = metrics != null ? metrics.averageLimbSize() : 0.0F;
                // Limbs averaging size 2.0 add round(2.0) = 2 each.
                int sizeSynergy = Math.round((avgLimb - 1.0F) * 2.0F);
                health = Math.round(1.0F + 1.5F * baseSize + 2.5F * overflowSize);
                strength = 8 + limbCountShare + sizeSynergy + Math.round(15.0F * baseSize + 18.0F * overflowSize);
            }
        }

        return new RawPartStats(part, health, intellect, agility, strength, adaptivity);
    }

    /**
     * Counts every resolved slot and averages leg and limb size scores, with a 0 average when a
     * kind is absent. bodySize keeps the largest body score, matching bodySize above.
     */
    private static LoadoutPartMetrics computeLoadoutMetrics(List<ChimerifyPart> nodes, float maxBiomass) {
        int headCount = 0;
        int bodyCount = 0;
        int legCount = 0;
        int limbCount = 0;
        float legSizeTotal = 0.0F;
        float limbSizeTotal = 0.0F;
        float bodySize = 0.0F;

        if (nodes != null) {
            for (ChimerifyPart part : nodes) {
                if (part == null) {
                    continue;
                }
                CanonicalPartSlot slot = resolveSlotType(part);
                float sizeScore = computePartSizeScore(resolvePartBiomass(part), maxBiomass);
                switch (slot) {
                    case HEAD -> headCount++;
                    case BODY -> {
                        bodyCount++;
                        bodySize = Math.max(bodySize, sizeScore);
                    }
                    case LEG -> {
                        legCount++;
                        legSizeTotal += sizeScore;
                    }
                    case LIMB, UNKNOWN -> {
                        limbCount++;
                        limbSizeTotal += sizeScore;
                    }
                }
            }
        }

        float avgLeg = legCount > 0 ? (legSizeTotal / legCount) : 0.0F;
        float avgLimb = limbCount > 0 ? (limbSizeTotal / limbCount) : 0.0F;
        return new LoadoutPartMetrics(headCount, bodyCount, legCount, limbCount, avgLeg, avgLimb, bodySize);
    }

    /**
     * Resolution order is: canonical slot if it is one of the four kinds, then part category HEAD
     * or BODY, then the legacy identifier from the source path, and LIMB otherwise. The result is
     * therefore never UNKNOWN.
     */
    private static CanonicalPartSlot resolveSlotType(ChimerifyPart part) {
        CanonicalPartSlot slot = part.getCanonicalSlot();
        if (slot == CanonicalPartSlot.HEAD
                || slot == CanonicalPartSlot.BODY
                || slot == CanonicalPartSlot.LEG
                || slot == CanonicalPartSlot.LIMB) {
            return slot;
        }

        ChimerifyPart.PartCategory category = part.getPartCategory();
        if (category == ChimerifyPart.PartCategory.HEAD) {
            return CanonicalPartSlot.HEAD;
        }
        if (category == ChimerifyPart.PartCategory.BODY) {
            return CanonicalPartSlot.BODY;
        }

        CanonicalPartSlot legacyByPath = CanonicalPartSlot.fromLegacyIdentifier(part.getSourcePath());
        if (legacyByPath == CanonicalPartSlot.HEAD
                || legacyByPath == CanonicalPartSlot.BODY
                || legacyByPath == CanonicalPartSlot.LEG
                || legacyByPath == CanonicalPartSlot.LIMB) {
            return legacyByPath;
        }
        return CanonicalPartSlot.LIMB;
    }

    /**
     * Biomass is cube volume times a slot weight, floored at 0.1; for example a head with one
     * 8x8x8 cube gives 8.1^3 = 531.441 times 0.85, about 451.7.
     */
    private static float resolvePartBiomass(ChimerifyPart part) {
        if (part == null) {
            return 0.0F;
        }
        float cubeVolume = computeCubeVolume(part);
        CanonicalPartSlot slot = resolveSlotType(part);
        float slotMultiplier = switch (slot) {
            case HEAD -> 0.85F;
            case BODY -> 2.0F;
            case LEG -> 1.15F;
            case LIMB, UNKNOWN -> 1.0F;
        };
        return Math.max(0.1F, cubeVolume * slotMultiplier);
    }

    /**
     * Blends 65% relative scale (square root of biomass over the reference) with 35% absolute
     * scale (log1p against 96), each passed through Mth.m_14036_ with bounds 0 and 2.5. For
     * example, biomass 96 with reference 96 gives ratios of 1 and 1, so 0.65 + 0.35 = 1.0.
     */
    private static float computePartSizeScore(float biomass, float maxBiomass) {
        float relativeScale = maxBiomass > 0.0F
                ? Mth.m_14036_((float) Math.sqrt(Math.max(0.0F, biomass) / maxBiomass), 0.0F, 2.5F)
                : 0.0F;
        float absoluteScale = Mth.m_14036_(
                (float) (Math.log1p(Math.max(0.0F, biomass)) / Math.log1p(ABSOLUTE_BIOMASS_REFERENCE)),
                0.0F,
                2.5F
        );
        return Math.max(0.0F, (relativeScale * 0.65F) + (absoluteScale * 0.35F));
    }

    private static float computeCubeVolume(ChimerifyPart part) {
        if (part == null || part.cubes == null || part.cubes.isEmpty()) {
            return 0.1F;
        }
        float totalVolume = 0.0F;
        for (ChimerifyPart.CubeDefinition cube : part.cubes) {
            if (cube == null) {
                continue;
            }
            // Each side is padded by 0.1, so a zero-thickness cube still adds volume, for example
            // 0.1^3 = 0.001 for a 0x0x0 cube.
            totalVolume += (cube.sizeX + 0.1F) * (cube.sizeY + 0.1F) * (cube.sizeZ + 0.1F);
        }
        return Math.max(0.1F, totalVolume);
    }

    /**
     * Runs during class initialization; resolvePartBiomass does not read
     * SIZE_NORMALIZATION_REFERENCE, so this can run first. Any exception, or an empty kit, leaves
     * the result at 1.
     */
    private static float computeBaselineMaxBiomass() {
        try {
            List<ChimerifyPart> baselineKit = CoreBridgeRegistry.getStarterKitFactoryBridge().createKit(
                    BASELINE_TEXTURE,
                    PlayerModelType.CLASSIC,
                    "baseline_size"
            );
            float maxBiomass = 1.0F;
            for (ChimerifyPart part : baselineKit) {
                if (part == null) {
                    continue;
                }
                maxBiomass = Math.max(maxBiomass, resolvePartBiomass(part));
            }
            return maxBiomass;
        } catch (Exception ignored) {
            return 1.0F;
        }
    }

    /**
     * For each stat column, raw values are scaled, rounded and clamped, then rebalanced so the
     * column sums to the rounded scaled total, and finally clamped again.
     */
    private static void applyBaselineNormalization(List<RawPartStats> rawProfiles) {
        int count = rawProfiles.size();
        if (count <= 0) {
            return;
        }
        int[][] out = new int[count][STAT_COUNT];
        float[] factors = BASELINE_SCALING.factors();

        for (int stat = 0; stat < STAT_COUNT; stat++) {
            float factor = stat < factors.length ? factors[stat] : 1.0F;
            float[] scaled = new float[count];
            int[] rounded = new int[count];
            float scaledTotal = 0.0F;
            int roundedTotal = 0;

            for (int i = 0; i < count; i++) {
                int raw = rawProfiles.get(i).value(stat);
                float value = raw * factor;
                scaled[i] = value;
                int clamped = clampPartStat(Math.round(value));
                rounded[i] = clamped;
                scaledTotal += value;
                roundedTotal += clamped;
            }

            // The target comes from the unclamped scaled sum, so amounts lost to clamping are
            // pushed onto other parts that still have room within the bounds.
            int targetTotal = Math.round(scaledTotal);
            rebalanceRoundedValues(scaled, rounded, targetTotal);

            for (int i = 0; i < count; i++) {
                out[i][stat] = clampPartStat(rounded[i]);
            }
        }

        // Profiles keep the order of the non-null nodes, so row i belongs to
        // rawProfiles.get(i).part().
        for (int i = 0; i < count; i++) {
            ChimerifyPart part = rawProfiles.get(i).part();
            if (part == null) {
                continue;
            }
            part.setPartStatContributions(
                    out[i][STAT_HEALTH],
                    out[i][STAT_INTELLECT],
                    out[i][STAT_AGILITY],
                    out[i][STAT_STRENGTH],
                    out[i][STAT_ADAPTIVITY]
            );
        }
    }

    // Shifts rounded values one step at a time toward the target total,
    // starting with the entries whose rounding lost the most.
    private static void rebalanceRoundedValues(float[] scaled, int[] rounded, int targetTotal) {
        // Mismatched or null arrays leave the rounded values untouched.
        if (scaled == null || rounded == null || scaled.length != rounded.length) {
            return;
        }

        int currentTotal = 0;
        for (int value : rounded) {
            currentTotal += value;
        }

        int diff = targetTotal - currentTotal;
        if (diff == 0) {
            return;
        }

        List<Integer> indices = new ArrayList<>(scaled.length);
        for (int i = 0; i < scaled.length; i++) {
            indices.add(i);
        }

        if (diff > 0) {
            // List.sort is stable, so ties keep index order. Example: scaled 3.4, 3.4 and 3.2
            // round to 3 each for a total of 9 against a target of 10, so the first index, with a
            // shortfall of 0.4, becomes 4.
            indices.sort(Comparator.comparingDouble((Integer i) -> scaled[i] - rounded[i]).reversed());
            while (diff > 0) {
                boolean moved = false;
                // Entries are revisited in rounds, one step per entry per round, so a large
                // difference is spread across parts instead of piling onto one.
                for (int idx : indices) {
                    if (rounded[idx] >= PART_STAT_MAX) {
                        continue;
                    }
                    rounded[idx]++;
                    diff--;
                    moved = true;
                    if (diff <= 0) {
                        break;
                    }
                }
                // Stops when every entry is already at the bound; the remaining difference is then
                // left unmet rather than looping forever.
                if (!moved) {
                    break;
                }
            }
            return;
        }

        // Ascending order puts the values that were rounded up the most first. Example: scaled
        // 2.6, 2.6 and 2.8 round to 3 each for a total of 9 against a target of 8, so the first
        // index, with a difference of -0.4, becomes 2.
        indices.sort(Comparator.comparingDouble(i -> scaled[i] - rounded[i]));
        while (diff < 0) {
            boolean moved = false;
            for (int idx : indices) {
                if (rounded[idx] <= PART_STAT_MIN) {
                    continue;
                }
                rounded[idx]--;
                diff++;
                moved = true;
                if (diff >= 0) {
                    break;
                }
            }
            if (!moved) {
                break;
            }
        }
    }

    /**
     * The baseline kit goes through the same raw formulas as any loadout, using the
     * SIZE_NORMALIZATION_REFERENCE already set, and each stat's total is turned into a factor. An
     * exception or an empty kit gives identity factors.
     */
    private static BaselineScaling buildBaselineScaling() {
        try {
            List<ChimerifyPart> baselineKit = CoreBridgeRegistry.getStarterKitFactoryBridge().createKit(
                    BASELINE_TEXTURE,
                    PlayerModelType.CLASSIC,
                    "baseline"
            );
            List<RawPartStats> baselineRaw = computeRawProfiles(baselineKit);
            if (baselineRaw.isEmpty()) {
                return BaselineScaling.identity();
            }

            int health = 0;
            int intellect = 0;
            int agility = 0;
            int strength = 0;
            int adaptivity = 0;
            for (RawPartStats raw : baselineRaw) {
                health += raw.health();
                intellect += raw.intellect();
                agility += raw.agility();
                strength += raw.strength();
                adaptivity += raw.adaptivity();
            }

            return new BaselineScaling(
                    safeScale(health),
                    safeScale(intellect),
                    safeScale(agility),
                    safeScale(strength),
                    safeScale(adaptivity)
            );
        } catch (Exception ignored) {
            return BaselineScaling.identity();
        }
    }

    /**
     * A raw total of 40 gives 10 / 40 = 0.25. A non-positive total gives 1, avoiding division by
     * zero or a sign flip.
     */
    private static float safeScale(int baselineRawTotal) {
        if (baselineRawTotal <= 0) {
            return 1.0F;
        }
        return BASELINE_TARGET_TOTAL / (float) baselineRawTotal;
    }

    private static int clampPartStat(int value) {
        return Mth.m_14045_(value, PART_STAT_MIN, PART_STAT_MAX);
    }

    /**
     * Returns 0 for null or empty input or a null slot; null entries are skipped.
     */
    private static int countBySlot(List<ChimerifyPart> nodes, CanonicalPartSlot slot) {
        if (nodes == null || nodes.isEmpty() || slot == null) {
            return 0;
        }
        int count = 0;
        for (ChimerifyPart part : nodes) {
            if (part == null) {
                continue;
            }
            if (resolveSlotType(part) == slot) {
                count++;
            }
        }
        return count;
    }

    /**
     * Averages size scores against the same floored reference that the stat formulas use; returns
     * 0 when no part matches.
     */
    private static float averageSizeBySlot(List<ChimerifyPart> nodes, CanonicalPartSlot slot) {
        if (nodes == null || nodes.isEmpty() || slot == null) {
            return 0.0F;
        }
        float maxBiomass = Math.max(1.0F, SIZE_NORMALIZATION_REFERENCE);
        float total = 0.0F;
        int count = 0;
        for (ChimerifyPart part : nodes) {
            if (part == null || resolveSlotType(part) != slot) {
                continue;
            }
            total += computePartSizeScore(resolvePartBiomass(part), maxBiomass);
            count++;
        }
        return count > 0 ? (total / count) : 0.0F;
    }

    public record PartStatsTotals(
            int health,
            int intellect,
            int agility,
            int strength,
            int adaptivity
    ) {}

    public record LoadoutPartMetrics(
            int headCount,
            int bodyCount,
            int legCount,
            int limbCount,
            float averageLegSize,
            float averageLimbSize,
            float bodySize
    ) {}

    private record RawPartStats(
            ChimerifyPart part,
            int health,
            int intellect,
            int agility,
            int strength,
            int adaptivity
    ) {
        /**
         * Maps a STAT index to its field; any other index reads as 0.
         */
        int value(int statIndex) {
            return switch (statIndex) {
                case STAT_HEALTH -> health;
                case STAT_INTELLECT -> intellect;
                case STAT_AGILITY -> agility;
                case STAT_STRENGTH -> strength;
                case STAT_ADAPTIVITY -> adaptivity;
                default -> 0;
            };
        }
    }

    private record BaselineScaling(
            float health,
            float intellect,
            float agility,
            float strength,
            float adaptivity
    ) {
        /**
         * Factors are returned in STAT index order, so factors()[STAT_AGILITY] is the agility
         * factor.
         */
        float[] factors() {
            return new float[]{health, intellect, agility, strength, adaptivity};
        }

        static BaselineScaling identity() {
            return new BaselineScaling(1.0F, 1.0F, 1.0F, 1.0F, 1.0F);
        }
    }
}
