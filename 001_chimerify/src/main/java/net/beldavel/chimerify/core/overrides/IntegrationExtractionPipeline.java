/*
 * Looks up the integration profile for an entity type and rewrites that entity's extracted part
 * trees in place, using the profile's legacy override spec. The entry method runs five passes in a
 * fixed order: token drops, exact drops, renames, forced slots, then body/head hints. After each
 * pass that changes paths, the root map is rebuilt so its keys match the parts' current source
 * paths. A private stats object records the distinct paths each pass touched. It feeds a report
 * that also says whether the overrides turned a tree with no head/body classification into one
 * that has it.
 */
package net.beldavel.chimerify.core.overrides;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.beldavel.chimerify.api.chimera.CanonicalPartSlot;
import net.beldavel.chimerify.api.integration.LegacyEntityOverrideSpec;
import net.beldavel.chimerify.api.integration.MobIntegrationProfile;
import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.beldavel.chimerify.core.extraction.ExtractionContext;
import net.beldavel.chimerify.core.integration.registry.IntegrationProfileRegistry;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

/**
 * Applies the legacy extraction overrides of an entity's integration profile
 * (ignored tokens, dropped paths, renames, forced slots and body/head hints)
 * to the extracted node trees.
 */
@Deprecated(forRemoval = false)
public final class IntegrationExtractionPipeline {

    private static final Logger LOGGER = LogUtils.getLogger();

    private IntegrationExtractionPipeline() {
    }

    /**
     * Summary of one override run. The counts are numbers of distinct paths, not of events.
     * applied is true when any pass changed something. requiredLegacyOverride is true only when a
     * head/body classification appeared solely because of the overrides.
     */
    public record LegacyOverrideReport(
            String entityTypeId,
            String profileId,
            int renamedPathsCount,
            int droppedPathsCount,
            int ignoredTokenDropsCount,
            int forcedSlotAssignmentsCount,
            int bodyPathHintMatches,
            int headPathHintMatches,
            boolean requiredLegacyOverride,
            boolean applied
    ) {
        /**
         * Report for runs that did nothing. Null ids become empty strings, every count is zero and
         * both flags are false.
         */
        static LegacyOverrideReport none(String entityTypeId, String profileId) {
            return new LegacyOverrideReport(
                    entityTypeId != null ? entityTypeId : "",
                    profileId != null ? profileId : "",
                    0, 0, 0, 0, 0, 0,
                    false,
                    false
            );
        }
    }

    /**
     * Same work as applyLegacyOverridesWithReport; the report is discarded and only the in-place
     * changes to extractedNodes remain.
     */
    @Deprecated(forRemoval = false)
    public static void apply(
            Object model,
            ResourceLocation entityType,
            Map<String, ExtractionContext.ExtractedNode> extractedNodes
    ) {
        applyLegacyOverridesWithReport(model, entityType, extractedNodes);
    }

    /**
     * Returns true when at least one override pass changed the tree. It does not mean the entity
     * merely has overrides configured; hasLegacyOverrides answers that.
     */
    public static boolean applyLegacyOverrides(
            Object model,
            ResourceLocation entityType,
            Map<String, ExtractionContext.ExtractedNode> extractedNodes
    ) {
        return applyLegacyOverridesWithReport(model, entityType, extractedNodes).applied();
    }

    /**
     * extractedNodes is changed in place, including being cleared and refilled, so the caller must
     * pass a mutable map whose keys may be replaced.
     */
    public static LegacyOverrideReport applyLegacyOverridesWithReport(
            Object model,
            ResourceLocation entityType,
            Map<String, ExtractionContext.ExtractedNode> extractedNodes
    ) {
        // A null or empty input gets an empty report before any registry lookup, so nothing is
        // logged and the map is left untouched.
        if (entityType == null || extractedNodes == null || extractedNodes.isEmpty()) {
            return LegacyOverrideReport.none(entityType != null ? entityType.toString() : "", "");
        }

        final String entityTypeId = entityType.toString();
        Optional<MobIntegrationProfile> optionalProfile = IntegrationProfileRegistry.findForEntityTypeId(entityTypeId);
        if (optionalProfile.isEmpty()) {
            return LegacyOverrideReport.none(entityTypeId, "");
        }

        MobIntegrationProfile profile = optionalProfile.get();
        LegacyEntityOverrideSpec overrides = profile.legacyOverrides();
        // A profile that exists but has no overrides still reports its profile id, which tells it
        // apart from an entity with no profile.
        if (overrides == null || overrides.isEmpty()) {
            return LegacyOverrideReport.none(entityTypeId, profile.profileId());
        }

        // Classification is sampled before any pass runs so it can be compared with the state
        // afterwards.
        boolean validBeforeOverrides = hasBodyOrHeadClassification(extractedNodes);
        // Kept only for the log line, which shows how many roots the drops removed.
        int rootCountBefore = extractedNodes.size();
        LegacyOverrideStats stats = new LegacyOverrideStats();

        // Drops run first, so the later rename, forced-slot and hint passes never see or count
        // nodes that are about to be removed.
        applyIgnoredPathTokens(extractedNodes, overrides.ignoredPathTokens(), stats);
        applyDropExactPaths(extractedNodes, overrides.dropExactPaths(), stats);
        // Renames come before forced slots and hints, so forcedSlotByExactPath keys and hint
        // tokens must name paths as they are after renaming.
        applyRenameByExactPath(extractedNodes, overrides.renameByExactPath(), stats);
        applyForcedSlotByExactPath(extractedNodes, overrides.forcedSlotByExactPath(), stats);
        // Hints run last and set the category even on a part that was just given a forced slot. A
        // forced BODY part whose path matches a head hint ends with slot BODY but category HEAD.
        applyBodyHeadPathHints(extractedNodes, overrides.bodyPathHints(), overrides.headPathHints(), stats);
        // Final rekey so callers always see root keys that equal the parts' normalized source
        // paths, even if no pass triggered one.
        rekeyRootsByPartPath(extractedNodes);

        boolean validAfterOverrides = hasBodyOrHeadClassification(extractedNodes);
        // Example: before, no part is HEAD or BODY. A forced HEAD slot on "head" makes it valid
        // afterwards and counts as a change, so this is true. If a part was already BODY before,
        // it stays false no matter what changed.
        boolean requiredForValidity = !validBeforeOverrides && validAfterOverrides && stats.hasAnyChanges();
        return logLegacyOverrideStats(profile, entityTypeId, rootCountBefore, extractedNodes.size(), stats, requiredForValidity);
    }

    /**
     * Only checks configuration through the registry; it reads or changes no extracted data.
     */
    public static boolean hasLegacyOverrides(ResourceLocation entityType) {
        if (entityType == null) {
            return false;
        }
        Optional<MobIntegrationProfile> profile = IntegrationProfileRegistry.findForEntityTypeId(entityType.toString());
        return profile.filter(IntegrationExtractionPipeline::hasLegacyOverrides).isPresent();
    }

    private static boolean hasLegacyOverrides(MobIntegrationProfile profile) {
        if (profile == null) {
            return false;
        }
        LegacyEntityOverrideSpec overrides = profile.legacyOverrides();
        return overrides != null && !overrides.isEmpty();
    }

    /**
     * Removes every node whose lowercased path contains any ignored token as a substring. For
     * example, the token "Saddle" drops both "body/saddle" and "body/saddlebag".
     */
    private static void applyIgnoredPathTokens(
            Map<String, ExtractionContext.ExtractedNode> extractedNodes,
            List<String> ignoredTokens,
            LegacyOverrideStats stats
    ) {
        if (extractedNodes == null || extractedNodes.isEmpty() || ignoredTokens == null || ignoredTokens.isEmpty()) {
            return;
        }

        // Tokens are trimmed and lowercased, and blank ones are skipped, because an empty token
        // would match every path.
        List<String> normalizedTokens = new ArrayList<>();
        for (String token : ignoredTokens) {
            String normalized = normalize(token).toLowerCase(Locale.ROOT);
            if (!normalized.isEmpty()) {
                normalizedTokens.add(normalized);
            }
        }
        if (normalizedTokens.isEmpty()) {
            return;
        }

        dropMatchingPaths(extractedNodes, path -> containsAnyToken(path.toLowerCase(Locale.ROOT), normalizedTokens), droppedPath -> stats.markIgnoredTokenDrop(droppedPath));
    }

    /**
     * Exact-path drops compare trimmed, slash-normalized paths with case kept. "Body/Tail" does
     * not drop "body/tail".
     */
    private static void applyDropExactPaths(
            Map<String, ExtractionContext.ExtractedNode> extractedNodes,
            Set<String> dropExactPaths,
            LegacyOverrideStats stats
    ) {
        if (extractedNodes == null || extractedNodes.isEmpty() || dropExactPaths == null || dropExactPaths.isEmpty()) {
            return;
        }

        Set<String> normalizedDrops = new LinkedHashSet<>();
        for (String path : dropExactPaths) {
            String normalized = normalize(path);
            if (!normalized.isEmpty()) {
                normalizedDrops.add(normalized);
            }
        }
        if (normalizedDrops.isEmpty()) {
            return;
        }

        dropMatchingPaths(extractedNodes, normalizedDrops::contains, droppedPath -> stats.markDropExactPath(droppedPath));
    }

    /**
     * Renames are applied one entry at a time, in the map's iteration order. A later entry sees
     * the paths produced by earlier ones, so it can chain on or collide with an earlier rename.
     */
    private static void applyRenameByExactPath(
            Map<String, ExtractionContext.ExtractedNode> extractedNodes,
            Map<String, String> renameByExactPath,
            LegacyOverrideStats stats
    ) {
        if (extractedNodes == null || extractedNodes.isEmpty() || renameByExactPath == null || renameByExactPath.isEmpty()) {
            return;
        }

        for (Map.Entry<String, String> entry : renameByExactPath.entrySet()) {
            if (entry == null) {
                continue;
            }
            String sourcePath = normalize(entry.getKey());
            String renameTo = normalize(entry.getValue());
            if (sourcePath.isEmpty() || renameTo.isEmpty()) {
                continue;
            }

            // The index is rebuilt for every entry because the previous rename changed the source
            // paths of a whole subtree.
            Map<String, ChimerifyPart> index = indexPartsByPath(extractedNodes);
            ChimerifyPart part = index.get(sourcePath);
            if (part == null) {
                continue;
            }

            // A value without a slash renames only the leaf under the same parent. For example,
            // "head/mouth" with "Upper Jaw" becomes "head/upper_jaw". A value with a slash
            // replaces the full path as given.
            String targetPath = resolveRenamedPath(part, renameTo);
            if (targetPath.isEmpty()) {
                continue;
            }

            // Renaming onto a path already held by another part is skipped with a warning rather
            // than merging or overwriting nodes.
            ChimerifyPart conflict = index.get(targetPath);
            if (conflict != null && conflict != part) {
                LOGGER.warn(
                        "[Chimerify] Explicit override rename skipped due to path collision: '{}' -> '{}'",
                        sourcePath,
                        targetPath
                );
                continue;
            }

            // The part's current path may differ from the configured key only by trimming or
            // slashes. This value is what the subtree's paths are rebased from.
            String oldPath = normalize(part.getSourcePath());
            String oldParentPath = normalize(part.getParentSourcePath());
            if (oldPath.equals(targetPath)) {
                continue;
            }

            // The renamed part keeps its old parent path; only its descendants get new parent
            // paths, which are derived from the rebased paths.
            rebaseSourcePathRecursive(part, oldPath, targetPath, oldParentPath);

            // Unlike in rebaseSourcePathRecursive, the renamed part's own names are overwritten
            // unconditionally, so the new leaf becomes its visible name.
            String leaf = leafSegment(targetPath);
            if (!leaf.isEmpty()) {
                part.setOriginalName(leaf);
                part.setDisplayName(leaf);
                part.setLastSegment(leaf);
            }
            part.partName = part.getSourcePath();
            part.addFeatureFlag("integration_override_renamed");
            stats.markRenamedPath(oldPath, targetPath);

            // A renamed root must be rekeyed before the next entry, since later steps look roots
            // up through their part paths.
            rekeyRootsByPartPath(extractedNodes);
        }
    }

    /**
     * Pins parts to a configured canonical slot. Entries with a blank path, a null slot or no
     * matching part are skipped without being counted.
     */
    private static void applyForcedSlotByExactPath(
            Map<String, ExtractionContext.ExtractedNode> extractedNodes,
            Map<String, CanonicalPartSlot> forcedSlotByExactPath,
            LegacyOverrideStats stats
    ) {
        if (extractedNodes == null || extractedNodes.isEmpty() || forcedSlotByExactPath == null || forcedSlotByExactPath.isEmpty()) {
            return;
        }

        // Built once, unlike in the rename pass, because forcing a slot never changes any source
        // path.
        Map<String, ChimerifyPart> index = indexPartsByPath(extractedNodes);
        for (Map.Entry<String, CanonicalPartSlot> entry : forcedSlotByExactPath.entrySet()) {
            if (entry == null || entry.getValue() == null) {
                continue;
            }

            String sourcePath = normalize(entry.getKey());
            if (sourcePath.isEmpty()) {
                continue;
            }

            ChimerifyPart part = index.get(sourcePath);
            if (part == null) {
                continue;
            }

            CanonicalPartSlot slot = entry.getValue();
            applyForcedSlot(part, slot);
            stats.markForcedSlotAssignment(sourcePath);
        }
    }

    /**
     * Marks parts as head or body when their path contains a hint token. It runs only if at least
     * one non-blank hint of either kind exists.
     */
    private static void applyBodyHeadPathHints(
            Map<String, ExtractionContext.ExtractedNode> extractedNodes,
            List<String> bodyPathHints,
            List<String> headPathHints,
            LegacyOverrideStats stats
    ) {
        if (extractedNodes == null || extractedNodes.isEmpty()) {
            return;
        }

        List<String> normalizedBodyHints = normalizeToLowercaseTokens(bodyPathHints);
        List<String> normalizedHeadHints = normalizeToLowercaseTokens(headPathHints);
        if (normalizedBodyHints.isEmpty() && normalizedHeadHints.isEmpty()) {
            return;
        }

        for (ExtractionContext.ExtractedNode root : extractedNodes.values()) {
            if (root == null || root.part() == null) {
                continue;
            }
            applyBodyHeadPathHintsRecursive(
                    root.part(),
                    normalizedBodyHints,
                    normalizedHeadHints,
                    stats
            );
        }
    }

    /**
     * Visits every part in the tree, not only roots, so one hint can classify several nested
     * parts. For example, the hint "head" matches "head", "head/jaw" and "forehead".
     */
    private static void applyBodyHeadPathHintsRecursive(
            ChimerifyPart part,
            List<String> bodyPathHints,
            List<String> headPathHints,
            LegacyOverrideStats stats
    ) {
        if (part == null) {
            return;
        }

        String normalizedPath = normalize(part.getSourcePath()).toLowerCase(Locale.ROOT);
        // Head hints are checked first, so a path matching both lists becomes HEAD and is counted
        // only as a head match.
        if (containsAnyToken(normalizedPath, headPathHints)) {
            part.setPartCategory(ChimerifyPart.PartCategory.HEAD);
            // The limb hint is cleared so a part reclassified as head or body no longer carries a
            // limb label.
            part.setLimbHint("");
            part.setNameHint("integration_override_head_hint", 0.9f);
            part.addFeatureFlag("integration_override_head_hint");
            stats.markHeadPathHint(normalizedPath);
        } else if (containsAnyToken(normalizedPath, bodyPathHints)) {
            part.setPartCategory(ChimerifyPart.PartCategory.BODY);
            part.setLimbHint("");
            part.setNameHint("integration_override_body_hint", 0.9f);
            part.addFeatureFlag("integration_override_body_hint");
            stats.markBodyPathHint(normalizedPath);
        }

        // Recursion continues below a matched part, so its children are checked against the hints
        // independently.
        if (part.children == null || part.children.isEmpty()) {
            return;
        }

        for (ChimerifyPart child : part.children.values()) {
            applyBodyHeadPathHintsRecursive(child, bodyPathHints, headPathHints, stats);
        }
    }

    /**
     * Sets the slot with full confidence, then aligns the coarse category with it. Slots other
     * than the four handled keep their current category and limb hint.
     */
    private static void applyForcedSlot(ChimerifyPart part, CanonicalPartSlot slot) {
        if (part == null || slot == null) {
            return;
        }

        part.setCanonicalSlot(slot);
        part.setCanonicalConfidence(1.0f);
        part.setNameHint("integration_override_forced_slot", 1.0f);
        // The flag includes the slot, for example "integration_override_forced_slot:leg", so later
        // code can tell which slot was forced.
        part.addFeatureFlag("integration_override_forced_slot:" + slot.name().toLowerCase(Locale.ROOT));

        switch (slot) {
            case HEAD -> {
                part.setPartCategory(ChimerifyPart.PartCategory.HEAD);
                part.setLimbHint("");
            }
            case BODY -> {
                part.setPartCategory(ChimerifyPart.PartCategory.BODY);
                part.setLimbHint("");
            }
            case LEG -> {
                part.setPartCategory(ChimerifyPart.PartCategory.LIMB);
                part.setLimbHint("leg");
            }
            // An existing limb hint such as "wing" is kept; "arm" is used only when none is set.
            case LIMB -> {
                part.setPartCategory(ChimerifyPart.PartCategory.LIMB);
                if (part.getLimbHint().isEmpty()) {
                    part.setLimbHint("arm");
                }
            }
            default -> {
            }
        }
    }

    /**
     * Walks every root and its descendants. When a node matches, its whole subtree goes with it,
     * and only that node's path is reported. Descendants of a dropped node are neither tested nor
     * counted.
     */
    private static void dropMatchingPaths(
            Map<String, ExtractionContext.ExtractedNode> extractedNodes,
            Predicate<String> dropPredicate,
            Consumer<String> dropConsumer
    ) {
        if (extractedNodes == null || extractedNodes.isEmpty() || dropPredicate == null || dropConsumer == null) {
            return;
        }

        Iterator<Map.Entry<String, ExtractionContext.ExtractedNode>> rootIterator = extractedNodes.entrySet().iterator();
        while (rootIterator.hasNext()) {
            Map.Entry<String, ExtractionContext.ExtractedNode> entry = rootIterator.next();
            ExtractionContext.ExtractedNode rootNode = entry.getValue();
            // Roots with no node or part are removed silently and are not counted as drops.
            if (rootNode == null || rootNode.part() == null) {
                rootIterator.remove();
                continue;
            }

            ChimerifyPart root = rootNode.part();
            String normalizedRootPath = normalize(root.getSourcePath());
            // The predicate receives the trimmed, slash-normalized path with case kept. The token
            // pass lowercases inside its own predicate.
            if (dropPredicate.test(normalizedRootPath)) {
                dropConsumer.accept(normalizedRootPath);
                rootIterator.remove();
                continue;
            }

            // Children are examined only for roots that survived, since a dropped root already
            // removed its subtree.
            dropMatchingChildrenRecursive(root, dropPredicate, dropConsumer);
        }

        // Rekeying also removes any gaps left by removed roots and keeps the remaining roots in
        // their original order.
        rekeyRootsByPartPath(extractedNodes);
    }

    /**
     * Uses the child map's iterator so matched children can be removed while the map is being
     * traversed.
     */
    private static void dropMatchingChildrenRecursive(
            ChimerifyPart parent,
            Predicate<String> dropPredicate,
            Consumer<String> dropConsumer
    ) {
        if (parent == null || parent.children == null || parent.children.isEmpty()) {
            return;
        }

        Iterator<Map.Entry<String, ChimerifyPart>> childIterator = parent.children.entrySet().iterator();
        while (childIterator.hasNext()) {
            Map.Entry<String, ChimerifyPart> childEntry = childIterator.next();
            ChimerifyPart child = childEntry.getValue();
            if (child == null) {
                childIterator.remove();
                continue;
            }

            String childPath = normalize(child.getSourcePath());
            if (dropPredicate.test(childPath)) {
                dropConsumer.accept(childPath);
                childIterator.remove();
                continue;
            }

            dropMatchingChildrenRecursive(child, dropPredicate, dropConsumer);
        }
    }

    /**
     * Every descendant keeps its path below the renamed node and gets the new prefix. For example,
     * with old root "head/mouth" and new root "head/jaw", "head/mouth/tooth" becomes
     * "head/jaw/tooth" and its parent path becomes "head/jaw".
     */
    private static void rebaseSourcePathRecursive(ChimerifyPart part, String oldRootPath, String newRootPath, String parentPath) {
        if (part == null) {
            return;
        }

        String currentPath = normalize(part.getSourcePath());
        if (currentPath.isEmpty()) {
            return;
        }

        // A path that does not start with oldRootPath keeps an empty suffix and is set to
        // newRootPath itself.
        String suffix = "";
        if (currentPath.startsWith(oldRootPath)) {
            suffix = currentPath.substring(oldRootPath.length());
        }

        String rebasedPath = normalize(newRootPath + suffix);
        part.setSourcePath(rebasedPath);
        part.partName = rebasedPath;
        // parentPath is the caller's value for the top node and the already rebased parent path
        // for each descendant, so the parent links stay consistent.
        part.setParentSourcePath(parentPath != null ? parentPath : "");

        // Names are filled from the new leaf only when empty. Existing original and display names
        // of descendants survive the rename.
        String leaf = leafSegment(rebasedPath);
        if (!leaf.isEmpty()) {
            part.setLastSegment(leaf);
            if (part.getOriginalName().isEmpty()) {
                part.setOriginalName(leaf);
            }
            if (part.getDisplayName().isEmpty()) {
                part.setDisplayName(leaf);
            }
        }

        if (part.children == null || part.children.isEmpty()) {
            return;
        }

        for (ChimerifyPart child : part.children.values()) {
            rebaseSourcePathRecursive(child, oldRootPath, newRootPath, rebasedPath);
        }
    }

    /**
     * Returns an empty string when no usable target exists, which makes the caller skip that
     * rename entry.
     */
    private static String resolveRenamedPath(ChimerifyPart part, String renameTo) {
        if (part == null) {
            return "";
        }

        String normalizedRenameTo = normalize(renameTo);
        if (normalizedRenameTo.isEmpty()) {
            return "";
        }

        // Explicit full-path rename is allowed when user provides a path separator.
        if (normalizedRenameTo.contains("/")) {
            return normalizedRenameTo;
        }

        // The leaf is lowercased and sanitized. A name made only of disallowed characters, such as
        // "!!", sanitizes to empty and the rename is skipped.
        String normalizedLeaf = sanitizePathSegment(normalizedRenameTo);
        if (normalizedLeaf.isEmpty()) {
            return "";
        }

        // For a root part the parent path is empty, so the new path is the bare leaf.
        String parentPath = normalize(part.getParentSourcePath());
        if (parentPath.isEmpty()) {
            return normalizedLeaf;
        }
        return parentPath + "/" + normalizedLeaf;
    }

    /**
     * Replaces the map contents with entries keyed by each root part's current source path. Each
     * node is rebuilt with fresh metadata, while its transform and bounds are kept.
     */
    private static void rekeyRootsByPartPath(Map<String, ExtractionContext.ExtractedNode> extractedNodes) {
        if (extractedNodes == null || extractedNodes.isEmpty()) {
            return;
        }

        Map<String, ExtractionContext.ExtractedNode> rekeyed = new LinkedHashMap<>();
        Set<String> used = new LinkedHashSet<>();

        for (ExtractionContext.ExtractedNode node : extractedNodes.values()) {
            if (node == null || node.part() == null) {
                continue;
            }

            ChimerifyPart part = node.part();
            // A root with a blank source path is keyed as "root".
            String key = normalize(part.getSourcePath());
            if (key.isEmpty()) {
                key = "root";
            }
            // Two roots that resolve to the same key stay separate entries through a numeric
            // suffix instead of overwriting each other.
            key = ensureUniqueKey(key, used);

            // The metadata path is the final unique key, so it can differ from the part's own
            // source path when a suffix was added.
            ExtractionContext.ExtractionMetadata metadata = new ExtractionContext.ExtractionMetadata(
                    key,
                    normalize(part.getParentSourcePath()),
                    part.getOriginalName(),
                    part.getRawChildKey(),
                    part.getChildIndex(),
                    part.isStructuralPath(),
                    part.isSyntheticNode(),
                    part.isSyntheticEdge()
            );
            rekeyed.put(key, new ExtractionContext.ExtractedNode(
                    part,
                    node.worldTransform(),
                    node.localBounds(),
                    node.worldBounds(),
                    metadata
            ));
        }

        // Clearing and refilling, rather than returning a new map, lets callers that hold the
        // original map reference see the changes.
        extractedNodes.clear();
        extractedNodes.putAll(rekeyed);
    }

    /**
     * Returns the key unchanged the first time it appears. Later duplicates get "_2", "_3" and so
     * on, skipping any suffix already taken. For example, "root", "root", "root" becomes "root",
     * "root_2", "root_3".
     */
    private static String ensureUniqueKey(String key, Set<String> used) {
        String normalizedKey = normalize(key);
        if (!used.contains(normalizedKey)) {
            used.add(normalizedKey);
            return normalizedKey;
        }

        int suffix = 2;
        while (used.contains(normalizedKey + "_" + suffix)) {
            suffix++;
        }
        String unique = normalizedKey + "_" + suffix;
        used.add(unique);
        return unique;
    }

    /**
     * Maps every normalized path in all trees to its part, for exact-path lookups.
     */
    private static Map<String, ChimerifyPart> indexPartsByPath(Map<String, ExtractionContext.ExtractedNode> extractedNodes) {
        Map<String, ChimerifyPart> index = new LinkedHashMap<>();
        if (extractedNodes == null || extractedNodes.isEmpty()) {
            return index;
        }

        for (ExtractionContext.ExtractedNode node : extractedNodes.values()) {
            if (node == null || node.part() == null) {
                continue;
            }
            indexPartRecursive(node.part(), index);
        }
        return index;
    }

    private static void indexPartRecursive(ChimerifyPart part, Map<String, ChimerifyPart> index) {
        if (part == null || index == null) {
            return;
        }

        String path = normalize(part.getSourcePath());
        if (!path.isEmpty()) {
            // On duplicate paths, the part visited last, in depth-first order, wins the index
            // entry.
            index.put(path, part);
        }

        if (part.children == null || part.children.isEmpty()) {
            return;
        }

        for (ChimerifyPart child : part.children.values()) {
            indexPartRecursive(child, index);
        }
    }

    /**
     * Returns an empty immutable list for null or empty input. Callers only read it.
     */
    private static List<String> normalizeToLowercaseTokens(List<String> values) {
        if (values == null || values.isEmpty()) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        for (String value : values) {
            String normalized = normalize(value).toLowerCase(Locale.ROOT);
            if (!normalized.isEmpty()) {
                out.add(normalized);
            }
        }
        return out;
    }

    /**
     * Plain case-sensitive substring test; callers lowercase both the path and the tokens
     * beforehand. An empty path matches nothing.
     */
    private static boolean containsAnyToken(String path, List<String> tokens) {
        if (path == null || path.isEmpty() || tokens == null || tokens.isEmpty()) {
            return false;
        }
        for (String token : tokens) {
            if (token == null || token.isEmpty()) {
                continue;
            }
            if (path.contains(token)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the text after the last slash, for example "head/jaw" gives "jaw". A path ending in
     * a slash is returned whole.
     */
    private static String leafSegment(String path) {
        String normalized = normalize(path);
        if (normalized.isEmpty()) {
            return "";
        }
        int slash = normalized.lastIndexOf('/');
        if (slash >= 0 && slash < normalized.length() - 1) {
            return normalized.substring(slash + 1);
        }
        return normalized;
    }

    /**
     * Turns free text into one path segment: lowercased, separators and any character other than
     * a-z, 0-9, underscore, colon or hyphen become underscores, runs collapse, and the ends are
     * trimmed. For example, " Upper Jaw! " becomes "upper_jaw".
     */
    private static String sanitizePathSegment(String value) {
        String normalized = normalize(value).toLowerCase(Locale.ROOT);
        normalized = normalized.replace(' ', '_')
                .replace('\\', '_')
                .replace('/', '_');
        normalized = normalized.replaceAll("[^a-z0-9_:\\-]", "_");
        normalized = normalized.replaceAll("_+", "_");
        normalized = normalized.replaceAll("^_+", "");
        normalized = normalized.replaceAll("_+$", "");
        return normalized;
    }

    /**
     * Builds the final report and logs a single info line, but only when some pass changed the
     * tree. Runs with no changes stay quiet.
     */
    private static LegacyOverrideReport logLegacyOverrideStats(
            MobIntegrationProfile profile,
            String entityTypeId,
            int rootCountBefore,
            int rootCountAfter,
            LegacyOverrideStats stats,
            boolean requiredForValidity
    ) {
        if (profile == null || stats == null) {
            return LegacyOverrideReport.none(entityTypeId, "");
        }

        LegacyOverrideReport report = new LegacyOverrideReport(
                entityTypeId != null ? entityTypeId : "",
                profile.profileId(),
                stats.renamedPathsCount(),
                stats.droppedPathsCount(),
                stats.ignoredTokenDropsCount(),
                stats.forcedSlotAssignmentsCount(),
                stats.bodyPathHintMatches(),
                stats.headPathHintMatches(),
                requiredForValidity,
                stats.hasAnyChanges()
        );

        if (!report.applied()) {
            return report;
        }

        LOGGER.info(
                "[Chimerify][LegacyOverride] entityType='{}', profile='{}', roots(before->after)={}->{}, " +
                        "renamedPaths={}, droppedPaths={}, ignoredTokenDrops={}, forcedSlotAssignments={}, " +
                        "bodyHintMatches={}, headHintMatches={}, requiredLegacyOverride={}",
                report.entityTypeId(),
                report.profileId(),
                rootCountBefore,
                rootCountAfter,
                report.renamedPathsCount(),
                report.droppedPathsCount(),
                report.ignoredTokenDropsCount(),
                report.forcedSlotAssignmentsCount(),
                report.bodyPathHintMatches(),
                report.headPathHintMatches(),
                report.requiredLegacyOverride()
        );
        return report;
    }

    /**
     * True if any part in any tree has a HEAD or BODY canonical slot or category. It stops at the
     * first match.
     */
    private static boolean hasBodyOrHeadClassification(Map<String, ExtractionContext.ExtractedNode> extractedNodes) {
        if (extractedNodes == null || extractedNodes.isEmpty()) {
            return false;
        }
        for (ExtractionContext.ExtractedNode node : extractedNodes.values()) {
            if (node == null || node.part() == null) {
                continue;
            }
            if (hasBodyOrHeadClassificationRecursive(node.part())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The slot and the category are checked separately, so either one is enough for a part to
     * count as classified.
     */
    private static boolean hasBodyOrHeadClassificationRecursive(ChimerifyPart part) {
        if (part == null) {
            return false;
        }

        CanonicalPartSlot slot = part.getCanonicalSlot();
        if (slot == CanonicalPartSlot.HEAD || slot == CanonicalPartSlot.BODY) {
            return true;
        }

        ChimerifyPart.PartCategory category = part.getPartCategory();
        if (category == ChimerifyPart.PartCategory.HEAD || category == ChimerifyPart.PartCategory.BODY) {
            return true;
        }

        if (part.children == null || part.children.isEmpty()) {
            return false;
        }
        for (ChimerifyPart child : part.children.values()) {
            if (hasBodyOrHeadClassificationRecursive(child)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null becomes empty, and backslashes become forward slashes so both separator styles compare
     * equal. Case is not changed.
     */
    private static String normalize(String value) {
        if (value == null) {
            return "";
        }
        return value.trim().replace('\\', '/');
    }

    /**
     * Collects the paths touched by each pass in insertion-ordered sets, so a path hit twice
     * within one category counts once.
     */
    private static final class LegacyOverrideStats {
        private final Set<String> renamedPaths = new LinkedHashSet<>();
        private final Set<String> droppedPaths = new LinkedHashSet<>();
        private final Set<String> ignoredTokenDrops = new LinkedHashSet<>();
        private final Set<String> forcedSlotAssignments = new LinkedHashSet<>();
        private final Set<String> bodyHintPaths = new LinkedHashSet<>();
        private final Set<String> headHintPaths = new LinkedHashSet<>();

        /**
         * A rename is stored as one "from->to" string, so renaming the same path to two different
         * targets counts twice.
         */
        void markRenamedPath(String from, String to) {
            renamedPaths.add(safePath(from) + "->" + safePath(to));
        }

        void markDropExactPath(String path) {
            droppedPaths.add(safePath(path));
        }

        void markIgnoredTokenDrop(String path) {
            ignoredTokenDrops.add(safePath(path));
        }

        void markForcedSlotAssignment(String path) {
            forcedSlotAssignments.add(safePath(path));
        }

        void markBodyPathHint(String path) {
            bodyHintPaths.add(safePath(path));
        }

        void markHeadPathHint(String path) {
            headHintPaths.add(safePath(path));
        }

        int renamedPathsCount() {
            return renamedPaths.size();
        }

        int droppedPathsCount() {
            return droppedPaths.size();
        }

        int ignoredTokenDropsCount() {
            return ignoredTokenDrops.size();
        }

        int forcedSlotAssignmentsCount() {
            return forcedSlotAssignments.size();
        }

        int bodyPathHintMatches() {
            return bodyHintPaths.size();
        }

        int headPathHintMatches() {
            return headHintPaths.size();
        }

        /**
         * Drives both the report's applied flag and whether the run is logged.
         */
        boolean hasAnyChanges() {
            return renamedPathsCount() > 0
                    || droppedPathsCount() > 0
                    || ignoredTokenDropsCount() > 0
                    || forcedSlotAssignmentsCount() > 0
                    || bodyPathHintMatches() > 0
                    || headPathHintMatches() > 0;
        }

        /**
         * Blank paths are recorded under a single placeholder, so any number of blank paths add at
         * most one to a count.
         */
        private String safePath(String path) {
            return (path == null || path.isBlank()) ? "<unknown>" : path;
        }
    }
}
