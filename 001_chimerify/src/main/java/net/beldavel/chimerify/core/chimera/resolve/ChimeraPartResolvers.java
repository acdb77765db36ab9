package net.beldavel.chimerify.core.chimera.resolve;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.beldavel.chimerify.api.chimera.CanonicalPartSlot;
import net.beldavel.chimerify.core.data.ChimerifyPart;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Resolvers for Chimerify part roles.
 */
public final class ChimeraPartResolvers {
    private static final Logger LOGGER = LogManager.getLogger();

    private ChimeraPartResolvers() {
    }

    /**
     * Finds the root body part from a collection of parts.
     * 1. Parts with canonicalSlot == BODY win; if several, the one with the highest confidence.
     * 2. Otherwise a single part marked isPrimaryBody; several are ambiguous and give null.
     * 3. Otherwise a single part with partCategory == BODY; zero or several give null.
     */
    @Nullable
    public static ChimerifyPart resolveRootBody(@Nullable Collection<ChimerifyPart> parts) {
        if (parts == null || parts.isEmpty()) {
            return null;
        }

        // 1. Resolve by CanonicalPartSlot (Highest priority)
        List<ChimerifyPart> canonicalBodies = parts.stream()
                .filter(p -> p != null && p.getCanonicalSlot() == CanonicalPartSlot.BODY)
                .collect(Collectors.toList());

        if (canonicalBodies.size() == 1) {
            return canonicalBodies.get(0);
        }

        if (canonicalBodies.size() > 1) {
            // Prefer the one with the highest confidence.
            canonicalBodies.sort((a, b) -> Float.compare(b.getCanonicalConfidence(), a.getCanonicalConfidence()));
            return canonicalBodies.get(0);
        }


        // 2. Resolve by isPrimaryBody
        List<ChimerifyPart> primaryBodies = parts.stream()
                .filter(p -> p != null && p.isPrimaryBody)
                .collect(Collectors.toList());

        if (primaryBodies.size() == 1) {
            return primaryBodies.get(0);
        }

        // Unlike canonical bodies, several primaryBody flags get no tie-break. They return null
        // without falling through to the category step.
        if (primaryBodies.size() > 1) {
            LOGGER.warn("[Chimerify] Multiple parts marked as primaryBody! Ambiguity detected.");
            return null;
        }

        // 3. Resolve by Category
        List<ChimerifyPart> bodyCategoryParts = parts.stream()
                .filter(p -> p != null && p.getPartCategory() == ChimerifyPart.PartCategory.BODY)
                .collect(Collectors.toList());

        if (bodyCategoryParts.size() == 1) {
            return bodyCategoryParts.get(0);
        }

        
        if (bodyCategoryParts.size() > 1) {
            LOGGER.warn("[Chimerify] Ambiguous root body! Found {} BODY parts but none marked as primaryBody.", bodyCategoryParts.size());
        } else if (parts.size() > 0) {
            LOGGER.debug("[Chimerify] No BODY part found in collection of size {}.", parts.size());
        }

        return null;
    }

    @Nullable
    public static ChimerifyPart resolveRootBody(@Nullable Map<String, ChimerifyPart> partsMap) {
        if (partsMap == null || partsMap.isEmpty()) {
            return null;
        }
        return resolveRootBody(partsMap.values());
    }

    /**
     * Resolves the camera anchor part based on the root part and selected head index.
     * Only HEAD parts found under the root are eligible; the index wraps around.
     * Returns the fallback when there is no root or no head.
     */
    @Nullable
    public static ChimerifyPart resolveCameraAnchor(
            @Nullable ChimerifyPart root,
            int selectedHeadIndex,
            @Nullable ChimerifyPart fallback
    ) {
        if (root == null) return fallback;

        // Search recursively for parts with CanonicalPartSlot.HEAD or PartCategory.HEAD
        List<ChimerifyPart> heads = new ArrayList<>();
        // Depth-first, parent before children, and the root counts if it is a head. The order
        // follows each children map's iteration order.
        collectHeadsRecursive(root, heads);

        if (!heads.isEmpty()) {
            // Java % keeps the dividend's sign. With 3 heads, index -1 gives -1, then 2, which is
            // the last head.
            int index = selectedHeadIndex % heads.size();
            if (index < 0) index += heads.size();
            return heads.get(index);
        }

        return fallback;
    }

    private static void collectHeadsRecursive(ChimerifyPart part, List<ChimerifyPart> result) {
        if (part == null) return;

        // A part matching both the slot and the category is still added only once.
        if (part.getCanonicalSlot() == CanonicalPartSlot.HEAD || 
            part.getPartCategory() == ChimerifyPart.PartCategory.HEAD) {
            result.add(part);
        }

        if (part.children != null) {
            for (ChimerifyPart child : part.children.values()) {
                collectHeadsRecursive(child, result);
            }
        }
    }

    /**
     * Movement keeps its canonical pivot: the fallback is returned unchanged.
     */
    @Nullable
    public static ChimerifyPart resolveMovementAnchor(
            @Nullable Map<String, ChimerifyPart> parts,
            @Nullable ChimerifyPart fallback
    ) {
        // The parts argument is ignored.
        return fallback;
    }
}
