/*
 * Turns a living entity's client model into a map of named part trees, and derives a digest time
 * from their cube volume. extractAllParts looks in a process-wide cache keyed by entity type,
 * model class, texture and two entity float values. On a miss it calls extractAll, which puts the
 * model in a neutral pose and lets the detected backend extract a part graph. extractAll then
 * restores model and entity state, and validates, maps, overrides, post-processes and canonically
 * resolves the nodes before display names are assigned. Cached part trees are deep-copied when
 * stored and on every read, so callers own what they receive.
 */
package net.beldavel.chimerify.core.client;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.beldavel.chimerify.api.chimera.CanonicalPartSlot;
import net.beldavel.chimerify.api.integration.ExtractedPartGraph;
import net.beldavel.chimerify.api.integration.ModelExtractionBackend;
import net.beldavel.chimerify.core.classification.CanonicalResolutionReport;
import net.beldavel.chimerify.core.classification.CanonicalSlotResolver;
import net.beldavel.chimerify.core.classification.HeadTrackingScoreResolver;
import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.beldavel.chimerify.core.extraction.ExtractionContext;
import net.beldavel.chimerify.core.extraction.ExtractionHintProvider;
import net.beldavel.chimerify.core.extraction.ExtractionPostProcessor;
import net.beldavel.chimerify.core.framework.modelpart.FrameworkExtractionMapper;
import net.beldavel.chimerify.core.graph.CanonicalFeatureGraphBuilder;
import net.beldavel.chimerify.core.graph.UnifiedGraphValidator;
import net.beldavel.chimerify.core.integration.runtime.ModelExtractionBackendDetector;
import net.beldavel.chimerify.core.overrides.IntegrationExtractionPipeline;
import net.beldavel.chimerify.core.sockets.UnifiedSocketPostProcessor;
import net.minecraft.client.model.EntityModel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Has only static members; the private constructor blocks instances.
 */
public final class ModelExtractor {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Read once at class load: Boolean.getBoolean is true only when this system property equals
     * "true", ignoring case. It turns on the info-level detection, override and canonical reports.
     */
    private static final boolean DEBUG_EXTRACTION = Boolean.getBoolean("chimerify.debugExtraction");
    /**
     * Shared by every caller of extractAllParts. The concurrent map lets get and putIfAbsent run
     * from several threads. Entries stay until clearExtractionCache, since nothing here removes
     * single keys.
     */
    private static final Map<ExtractionCacheKey, CachedExtraction> EXTRACTION_CACHE = new ConcurrentHashMap<>();

    private ModelExtractor() {}

    /**
     * Runs the full pipeline without caching. It returns an empty map for a null model or entity,
     * when routing yields no graph, or when validation fails. It also returns empty when the node
     * map is empty after mapping, overrides or quantization. Otherwise the result keeps the node
     * map's insertion order.
     */
    public static Map<String, ChimerifyPart> extractAll(EntityModel<?> model, LivingEntity entity, ResourceLocation texture) {
        if (model == null || entity == null) return Collections.emptyMap();

        ResourceLocation entityType = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        // Captured before any change, so the outer finally puts the rotation values back however
        // the method exits, including by an exception.
        ExtractionContext.EntityPoseSnapshot poseSnapshot = captureEntityPose(entity);
        ModelExtractionBackendDetector.DetectionResult backendDetection =
                ModelExtractionBackendDetector.detect(model, entityType);
        try {
            // Captured before the neutral pose is applied, so the restore undoes both the pose and
            // whatever the backend changed during extraction.
            BackendAwareModelSnapshot modelSnapshot = captureModelSnapshot(model, backendDetection);
            Optional<ExtractedPartGraph> extractedGraph;
            // The inner finally restores the model right after routing. Everything after it works
            // on the extracted graph and node map, not on the live model.
            try {
                applyNeutralExtractionPose(model, entity);

                ModelExtractionBackendDetector.RoutedExtraction routedExtraction =
                        ModelExtractionBackendDetector.routeAndExtract(model, entityType, backendDetection);
                extractedGraph = routedExtraction.extractedGraph();
            } finally {
                restoreModelSnapshot(model, modelSnapshot);
            }
            // In debug mode the full detector report, including every candidate backend, is logged
            // at info level. Otherwise only a selected backend is logged, at debug level.
            if (DEBUG_EXTRACTION) {
                logDetectionReport(backendDetection);
            } else if (backendDetection.hasBackend()) {
                LOGGER.debug("[Chimerify] Backend detector selected '{}' (source='{}', detail='{}') for entityType='{}' model='{}'.",
                        backendDetection.backendId(),
                        backendDetection.source(),
                        backendDetection.detail(),
                        entityType,
                        model.getClass().getName());
            }
            if (extractedGraph.isEmpty()) {
                LOGGER.warn("[Chimerify] Backend routing produced no graph for entityType='{}' model='{}'; extraction aborted.",
                        entityType,
                        model.getClass().getName());
                return Collections.emptyMap();
            }

            // An invalid graph is logged with node, root and orphan counts, and the extraction
            // returns nothing rather than partial parts.
            UnifiedGraphValidator.ValidationResult graphValidation = UnifiedGraphValidator.validate(extractedGraph.get());
            if (!graphValidation.valid()) {
                LOGGER.warn("[Chimerify] Invalid extracted graph: backend='{}', entityType='{}', model='{}', reason='{}', nodes={}, roots={}, orphans={}",
                        backendDetection.backendId(),
                        entityType,
                        model.getClass().getName(),
                        graphValidation.reason(),
                        graphValidation.nodeCount(),
                        graphValidation.rootCount(),
                        graphValidation.orphanCount());
                return Collections.emptyMap();
            }

            // Copied into a LinkedHashMap because later steps mutate it in place and the result
            // must keep the mapper's key order.
            Map<String, ExtractionContext.ExtractedNode> extractedNodes =
                    new LinkedHashMap<>(FrameworkExtractionMapper.toExtractedNodeMap(extractedGraph.get(), entityType, texture));
            if (extractedNodes.isEmpty()) {
                LOGGER.warn("[Chimerify] Extracted graph mapped to an empty runtime node map for entityType='{}' model='{}'.",
                        entityType,
                        model.getClass().getName());
                return Collections.emptyMap();
            }
            // Overrides can rename or drop paths in extractedNodes, which is why emptiness is
            // checked again after the report.
            IntegrationExtractionPipeline.LegacyOverrideReport legacyReport =
                    IntegrationExtractionPipeline.applyLegacyOverridesWithReport(model, entityType, extractedNodes);
            if (DEBUG_EXTRACTION && legacyReport.applied()) {
                LOGGER.info(
                        "[Chimerify-Extraction] explicit overrides applied: entityType={}, profile={}, renamed={}, dropped={}, ignoredTokenDrops={}, forcedSlotAssignments={}, bodyHints={}, headHints={}, requiredLegacyOverride={}",
                        entityType,
                        legacyReport.profileId(),
                        legacyReport.renamedPathsCount(),
                        legacyReport.droppedPathsCount(),
                        legacyReport.ignoredTokenDropsCount(),
                        legacyReport.forcedSlotAssignmentsCount(),
                        legacyReport.bodyPathHintMatches(),
                        legacyReport.headPathHintMatches(),
                        legacyReport.requiredLegacyOverride()
                );
            }
            if (extractedNodes.isEmpty()) return Collections.emptyMap();

            // From here on, each step edits extractedNodes in place and reads what the previous
            // step left, so reordering the calls changes the output. Quantization can also empty
            // the map, hence the third check.
            ExtractionPostProcessor.pruneSocketNoise(extractedNodes);
            ExtractionPostProcessor.quantizeExtractedParts(extractedNodes);
            if (extractedNodes.isEmpty()) return Collections.emptyMap();

            // Scores come from the post-processed nodes and feed the feature graph built in
            // resolveCanonical, so they must be resolved first.
            Map<String, Float> headTrackingScores = HeadTrackingScoreResolver.resolve(extractedNodes);
            CanonicalSlotResolver.Result canonicalResult = resolveCanonical(extractedNodes, headTrackingScores);
            UnifiedSocketPostProcessor.solve(extractedNodes);
            ExtractionPostProcessor.normalizeSocketSizes(extractedNodes);
            ExtractionPostProcessor.repairMissingSocketPairs(extractedNodes);
            // After this point the canonical result is used only through its report, and only for
            // the debug log.
            CanonicalResolutionReport report = canonicalResult.report();
            // Runs after every mutating step, so it names the parts as they finally stand.
            applyFilteredDisplayNames(extractedNodes);
            if (DEBUG_EXTRACTION) {
                logCanonicalReport(model, extractedNodes, report);
            }
            // Nodes without a part are skipped; each kept key maps to its root part, whose
            // children hang off the part itself.
            Map<String, ChimerifyPart> result = new LinkedHashMap<>();
            for (Map.Entry<String, ExtractionContext.ExtractedNode> entry : extractedNodes.entrySet()) {
                if (entry.getValue() != null && entry.getValue().part() != null) result.put(entry.getKey(), entry.getValue().part());
            }
            return result;
        } finally {
            restoreEntityPose(entity, poseSnapshot);
        }
    }

    /**
     * Cached entry point. A hit returns a fresh deep copy, and a miss runs extractAll and stores a
     * copy. Empty results are never stored, so an entity that yields nothing is re-extracted on
     * every call. A null entity, or no model from ClientChimerifyCache, gives an empty map.
     */
    public static Map<String, ChimerifyPart> extractAllParts(LivingEntity entity) {
        if (entity == null) return Collections.emptyMap();
        EntityModel<?> model = ClientChimerifyCache.getEntityModel(entity);
        if (model == null) return Collections.emptyMap();
        ResourceLocation texture = ClientChimerifyCache.getEntityTexture(entity);
        ResourceLocation entityType = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        ExtractionCacheKey cacheKey = ExtractionCacheKey.of(entity, model, texture, entityType);
        CachedExtraction cached = EXTRACTION_CACHE.get(cacheKey);
        if (cached != null) return cached.copyParts();

        Map<String, ChimerifyPart> extracted = extractAll(model, entity, texture);
        if (extracted.isEmpty()) return extracted;
        CachedExtraction snapshot = CachedExtraction.from(extracted);
        // If another thread stored this key between get and putIfAbsent, its entry wins and this
        // call returns a copy of it. Concurrent callers therefore see the same cached parts, and
        // the local snapshot is discarded.
        CachedExtraction existing = EXTRACTION_CACHE.putIfAbsent(cacheKey, snapshot);
        return (existing != null ? existing : snapshot).copyParts();
    }

    /**
     * Drops every entry; the next extractAllParts call for any key runs the full pipeline again.
     */
    public static void clearExtractionCache() {
        EXTRACTION_CACHE.clear();
    }

    /**
     * NBT form of extractAllParts: one entry per part key holding that part's toNBT() result. An
     * empty part map gives an empty tag.
     */
    public static CompoundTag extractAll(LivingEntity entity) {
        Map<String, ChimerifyPart> parts = extractAllParts(entity);
        CompoundTag nbt = new CompoundTag();
        for (Map.Entry<String, ChimerifyPart> entry : parts.entrySet()) nbt.m_128365_(entry.getKey(), entry.getValue().toNBT());
        return nbt;
    }

    public static long computeRequiredDigestTime(LivingEntity entity) {
        return computeRequiredDigestTime(extractAllParts(entity));
    }

    /**
     * Returns milliseconds: 2 minutes plus one minute per 1500 volume units, truncated and clamped
     * to 2..45 minutes. Example: a volume of 30000 gives 2 + 20 = 22 minutes, or 1,320,000 ms. A
     * volume of 100000 gives about 68.7, clamped to 45 minutes, or 2,700,000 ms. Null or empty
     * input returns the 2-minute floor, 120000 ms.
     */
    public static long computeRequiredDigestTime(Map<String, ChimerifyPart> parts) {
        if (parts == null || parts.isEmpty()) return 120000L;
        float totalVolume = 0f;
        for (ChimerifyPart part : parts.values()) totalVolume += estimateTreeVolume(part);
        long minutes = Math.max(2L, Math.min(45L, (long)(2f + totalVolume / 1500f)));
        return minutes * 60_000L;
    }

    /**
     * Copies by round-tripping each part through toNBT and fromNBT, so no part object is shared
     * with the input. Entries with a null key or value are dropped. When nothing is copied, the
     * shared immutable empty map is returned.
     */
    private static Map<String, ChimerifyPart> deepCopyParts(Map<String, ChimerifyPart> parts) {
        if (parts == null || parts.isEmpty()) return Collections.emptyMap();
        Map<String, ChimerifyPart> copy = new LinkedHashMap<>();
        for (Map.Entry<String, ChimerifyPart> entry : parts.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            copy.put(entry.getKey(), ChimerifyPart.fromNBT(entry.getValue().toNBT()));
        }
        return copy.isEmpty() ? Collections.emptyMap() : copy;
    }

    /**
     * Sums sizeX*sizeY*sizeZ for every non-null cube of the part and, recursively, of all its
     * children; a 4x4x4 cube adds 64. Overlapping cubes are counted in full.
     */
    private static float estimateTreeVolume(ChimerifyPart part) {
        float vol = 0f;
        if (part == null) return 0f;
        if (part.cubes != null) {
            for (ChimerifyPart.CubeDefinition cube : part.cubes) {
                if (cube == null) continue;
                vol += (cube.sizeX * cube.sizeY * cube.sizeZ);
            }
        }
        if (part.children != null) for (ChimerifyPart child : part.children.values()) vol += estimateTreeVolume(child);
        return vol;
    }

    /**
     * Builds the feature graph from the nodes and head-tracking scores, then hands it to a new
     * resolver. Both objects are created per call, so no state carries between extractions.
     */
    private static CanonicalSlotResolver.Result resolveCanonical(Map<String, ExtractionContext.ExtractedNode> extractedNodes, Map<String, Float> headTrackingScores) {
        CanonicalFeatureGraphBuilder featureGraphBuilder = new CanonicalFeatureGraphBuilder();
        CanonicalFeatureGraphBuilder.CanonicalFeatureGraph featureGraph = featureGraphBuilder.build(extractedNodes, headTrackingScores);
        return new CanonicalSlotResolver().resolveAndApply(featureGraph);
    }

    /**
     * Makes two passes over every part, roots and descendants, in sorted key order. First, parts
     * with a canonical slot are named "SLOT #index" with an index of at least 1, and the highest
     * index per display slot is kept. Second, parts without a slot get an inferred slot and the
     * next number after that maximum. Example: HEAD #1 and HEAD #2 plus an unslotted part inferred
     * as HEAD gives that part HEAD #3.
     */
    private static void applyFilteredDisplayNames(Map<String, ExtractionContext.ExtractedNode> extractedNodes) {
        if (extractedNodes == null || extractedNodes.isEmpty()) return;
        List<ChimerifyPart> orderedParts = collectAllParts(extractedNodes);
        if (orderedParts.isEmpty()) return;
        Map<CanonicalPartSlot, Integer> slotCounters = new EnumMap<>(CanonicalPartSlot.class);
        for (ChimerifyPart part : orderedParts) {
            if (part == null || part.getCanonicalSlot() == null) continue;
            CanonicalPartSlot slot = normalizeDisplaySlot(part.getCanonicalSlot());
            int index = Math.max(1, part.getCanonicalIndex());
            slotCounters.put(slot, Math.max(slotCounters.getOrDefault(slot, 0), index));
            part.setDisplayName(slot.name() + " #" + index);
        }
        for (ChimerifyPart part : orderedParts) {
            if (part == null || part.getCanonicalSlot() != null) continue;
            CanonicalPartSlot slot = inferDisplaySlot(part);
            int index = slotCounters.getOrDefault(slot, 0) + 1;
            slotCounters.put(slot, index);
            part.setDisplayName(slot.name() + " #" + index);
        }
    }

    /**
     * Sorts root keys here and child keys in collectPartRecursive, then visits depth-first with
     * each parent before its children. This fixes the second-pass numbering regardless of map
     * iteration order.
     */
    private static List<ChimerifyPart> collectAllParts(Map<String, ExtractionContext.ExtractedNode> extractedNodes) {
        List<String> keys = new ArrayList<>(extractedNodes.keySet());
        keys.sort(String::compareTo);
        List<ChimerifyPart> out = new ArrayList<>();
        for (String key : keys) {
            ExtractionContext.ExtractedNode node = extractedNodes.get(key);
            if (node == null || node.part() == null) continue;
            collectPartRecursive(node.part(), out);
        }
        return out;
    }

    private static void collectPartRecursive(ChimerifyPart part, List<ChimerifyPart> out) {
        if (part == null || out == null) return;
        out.add(part);
        if (part.children == null || part.children.isEmpty()) return;
        List<String> childKeys = new ArrayList<>(part.children.keySet());
        childKeys.sort(String::compareTo);
        for (String childKey : childKeys) {
            ChimerifyPart child = part.children.get(childKey);
            if (child == null) continue;
            collectPartRecursive(child, out);
        }
    }

    /**
     * Picks the name to match by falling back from original name to part name to source path
     * whenever the earlier one is null or empty. A slot type from the name hints wins. Otherwise
     * the hint category, or the part's own category, maps HEAD and BODY directly, and anything
     * else, including null, maps to LIMB.
     */
    private static CanonicalPartSlot inferDisplaySlot(ChimerifyPart part) {
        if (part == null) return CanonicalPartSlot.LIMB;
        String hintName = part.getOriginalName();
        if (hintName == null || hintName.isEmpty()) hintName = part.partName;
        if (hintName == null || hintName.isEmpty()) hintName = part.getSourcePath();

        ExtractionHintProvider.NameHints hints = ExtractionHintProvider.buildNameHints(hintName);
        if (hints != null && hints.nameHintSlotType() != null) return normalizeDisplaySlot(hints.nameHintSlotType());

        ChimerifyPart.PartCategory category = hints != null && hints.nameHintCategory() != null ? hints.nameHintCategory() : part.getPartCategory();
        if (category == ChimerifyPart.PartCategory.HEAD) return CanonicalPartSlot.HEAD;
        if (category == ChimerifyPart.PartCategory.BODY) return CanonicalPartSlot.BODY;
        return CanonicalPartSlot.LIMB;
    }

    /**
     * Folds slots into the four used for display names: HEAD, BODY and LEG stay, while LIMB,
     * UNKNOWN and null become LIMB. With no default branch, adding an enum constant makes this
     * switch expression fail to compile until it is handled.
     */
    private static CanonicalPartSlot normalizeDisplaySlot(CanonicalPartSlot slot) {
        if (slot == null) return CanonicalPartSlot.LIMB;
        return switch (slot) {
            case HEAD -> CanonicalPartSlot.HEAD;
            case BODY -> CanonicalPartSlot.BODY;
            case LEG -> CanonicalPartSlot.LEG;
            case LIMB, UNKNOWN -> CanonicalPartSlot.LIMB;
        };
    }

    /**
     * Roots are listed sorted. With a null report, the body and head paths print empty and
     * confidence prints 0.000. Locale.ROOT keeps a dot as the decimal separator, e.g. 0.875.
     */
    private static void logCanonicalReport(EntityModel<?> model, Map<String, ExtractionContext.ExtractedNode> extractedNodes, CanonicalResolutionReport report) {
        List<String> roots = new ArrayList<>();
        if (extractedNodes != null && !extractedNodes.isEmpty()) { roots.addAll(extractedNodes.keySet()); roots.sort(String::compareTo); }
        LOGGER.info("[Chimerify-Extraction] modelClass={}, roots=[{}], body={}, head={}, modelConfidence={}", model.getClass().getName(), String.join(", ", roots), report != null ? report.getSelectedBodyPath() : "", report != null ? report.getSelectedHeadPath() : "", report != null ? String.format(Locale.ROOT, "%.3f", report.getModelConfidence()) : "0.000");
    }

    /**
     * A found backend is logged at info and a missing one at warn. Each non-null candidate
     * decision then gets its own line with priority and support flags.
     */
    private static void logDetectionReport(ModelExtractionBackendDetector.DetectionResult detection) {
        if (detection == null) return;
        if (detection.hasBackend()) {
            LOGGER.info(
                    "[Chimerify-Extraction] detector selected backend='{}' source='{}' detail='{}' reason='{}' fallbackReason='{}' model='{}' entityType='{}'",
                    detection.backendId(),
                    detection.source(),
                    detection.detail(),
                    detection.selectedReason(),
                    detection.fallbackReason(),
                    detection.modelClass(),
                    detection.entityTypeId()
            );
        } else {
            LOGGER.warn(
                    "[Chimerify-Extraction] detector found no backend: detail='{}' fallbackReason='{}' model='{}' entityType='{}'",
                    detection.detail(),
                    detection.fallbackReason(),
                    detection.modelClass(),
                    detection.entityTypeId()
            );
        }
        if (detection.backendDecisions() == null || detection.backendDecisions().isEmpty()) return;
        for (ModelExtractionBackendDetector.BackendDecision decision : detection.backendDecisions()) {
            if (decision == null) continue;
            LOGGER.info(
                    "[Chimerify-Extraction] detector candidate backend='{}' priority={} canExtract={} supports={} reason='{}'",
                    decision.backendId(),
                    decision.priority(),
                    decision.canExtractGraph(),
                    decision.supportsModel(),
                    decision.reason()
            );
        }
    }

    /**
     * Always returns a pair. With no detected backend both fields are null, and a failed or empty
     * capture leaves the state null; restoreModelSnapshot skips both cases. Capture exceptions are
     * logged at debug and do not stop extraction.
     */
    private static BackendAwareModelSnapshot captureModelSnapshot(
            EntityModel<?> model,
            ModelExtractionBackendDetector.DetectionResult backendDetection
    ) {
        ModelExtractionBackend backend = backendDetection != null ? backendDetection.backend() : null;
        if (backend == null) {
            return new BackendAwareModelSnapshot(null, null);
        }
        Object backendSnapshot = null;
        try {
            backendSnapshot = backend.captureModelState(model).orElse(null);
        } catch (Exception ex) {
            LOGGER.debug(
                    "[Chimerify] Backend '{}' snapshot capture failed for model='{}': {}",
                    backend.backendId(),
                    model != null ? model.getClass().getName() : "null",
                    ex.toString()
            );
        }
        return new BackendAwareModelSnapshot(backend, backendSnapshot);
    }

    /**
     * Restore failures are logged and swallowed. This runs in a finally block, where a thrown
     * exception would replace the extraction's own result or exception.
     */
    private static void restoreModelSnapshot(EntityModel<?> model, BackendAwareModelSnapshot snapshot) {
        if (snapshot == null) return;
        if (snapshot.backend() != null && snapshot.backendSnapshot() != null) {
            try {
                snapshot.backend().restoreModelState(model, snapshot.backendSnapshot());
            } catch (Exception ex) {
                LOGGER.debug(
                        "[Chimerify] Backend '{}' snapshot restore failed for model='{}': {}",
                        snapshot.backend().backendId(),
                        model != null ? model.getClass().getName() : "null",
                        ex.toString()
                );
            }
        }
    }

    /**
     * The unchecked casts let a model with an unknown type parameter receive the entity. Because
     * of erasure nothing is checked at the cast, so a mismatch can only fail inside the called
     * method, where applyNeutralExtractionPose catches it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Entity> void safePrepareMobModel(EntityModel<?> model, Entity entity) {
        ((EntityModel<T>) model).m_6839_((T) entity, 0f, 0f, 0f);
    }

    /**
     * Same cast pattern, with every numeric argument passed as zero.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Entity> void safeSetupAnim(EntityModel<?> model, Entity entity) {
        ((EntityModel<T>) model).m_6973_((T) entity, 0f, 0f, 0f, 0f, 0f);
    }

    /**
     * Zeroes the eight rotation values that captureEntityPose saved, then makes the two model
     * calls with zero arguments. Any exception is ignored, so extraction goes on with whatever
     * state the model reached.
     */
    private static void applyNeutralExtractionPose(EntityModel<?> model, LivingEntity entity) {
        try {
            entity.m_146922_(0f); entity.f_19859_ = 0f; entity.m_146926_(0f); entity.f_19860_ = 0f;
            entity.f_20883_ = 0f; entity.f_20884_ = 0f; entity.f_20885_ = 0f; entity.f_20886_ = 0f;
            safePrepareMobModel(model, entity); safeSetupAnim(model, entity);
        } catch (Exception ignored) {}
    }

    /**
     * No null check here: extractAll has already returned for a null entity before calling this.
     */
    private static ExtractionContext.EntityPoseSnapshot captureEntityPose(LivingEntity entity) {
        return new ExtractionContext.EntityPoseSnapshot(entity.m_146908_(), entity.f_19859_, entity.m_146909_(), entity.f_19860_, entity.f_20883_, entity.f_20884_, entity.f_20885_, entity.f_20886_, 0);
    }

    /**
     * Writes back the same eight values, in the same pairs that applyNeutralExtractionPose zeroed.
     */
    private static void restoreEntityPose(LivingEntity entity, ExtractionContext.EntityPoseSnapshot snapshot) {
        if (snapshot == null) return;
        entity.m_146922_(snapshot.yRot()); entity.f_19859_ = snapshot.yRotOld(); entity.m_146926_(snapshot.xRot());
        entity.f_19860_ = snapshot.xRotOld(); entity.f_20883_ = snapshot.bodyRot(); entity.f_20884_ = snapshot.bodyRotOld();
        entity.f_20885_ = snapshot.headRot(); entity.f_20886_ = snapshot.headRotOld();
    }

    /**
     * Entities share cached parts when type id, model class, texture id and both float values
     * match. The floats are compared as raw bits, so 0.0f and -0.0f give different keys.
     */
    private record ExtractionCacheKey(String entityTypeId, String modelClass, String textureId, int widthBits, int heightBits) {
        private static ExtractionCacheKey of(LivingEntity entity, EntityModel<?> model, ResourceLocation texture, ResourceLocation entityType) {
            // Nulls become empty strings, so record equality and hashing never meet a null field.
            String entityTypeId = entityType != null ? entityType.toString() : "";
            String modelClass = model != null ? model.getClass().getName() : "";
            String textureId = texture != null ? texture.toString() : "";
            int widthBits = Float.floatToIntBits(entity != null ? entity.m_20205_() : 0f);
            int heightBits = Float.floatToIntBits(entity != null ? entity.m_20206_() : 0f);
            return new ExtractionCacheKey(entityTypeId, modelClass, textureId, widthBits, heightBits);
        }
    }

    /**
     * Pairs the backend with the opaque state it captured, because restoreModelState on that same
     * backend is what receives it back.
     */
    private record BackendAwareModelSnapshot(
            ModelExtractionBackend backend,
            Object backendSnapshot
    ) {}

    /**
     * Holds a private deep copy made on insertion and hands out a new deep copy on each read.
     * Callers can change returned parts without touching the cache.
     */
    private record CachedExtraction(Map<String, ChimerifyPart> parts) {
        private static CachedExtraction from(Map<String, ChimerifyPart> parts) { return new CachedExtraction(deepCopyParts(parts)); }
        private Map<String, ChimerifyPart> copyParts() { return deepCopyParts(this.parts); }
    }
}
