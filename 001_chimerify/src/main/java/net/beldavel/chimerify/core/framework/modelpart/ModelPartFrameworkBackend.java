/*
 * Extracts ModelPart trees from an EntityModel and snapshots their pose. Support and extraction
 * both start from RuntimeRigLibrary.collectStableRoots: each stable root is converted by
 * VanillaTreeExtractor into an ExtractedNode keyed by its stable root id, and the resulting map
 * becomes a graph through FrameworkExtractionMapper. captureModelState walks the same roots and
 * records every reachable part's fields, which restoreModelState later writes back field for
 * field. The snapshot object is opaque to callers and has to be passed back unchanged.
 */
package net.beldavel.chimerify.core.framework.modelpart;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.beldavel.chimerify.api.integration.ExtractedPartGraph;
import net.beldavel.chimerify.api.integration.ExtractionBackendRequest;
import net.beldavel.chimerify.api.integration.ModelExtractionBackend;
import net.beldavel.chimerify.core.client.rig.RuntimeRigLibrary;
import net.beldavel.chimerify.core.extraction.ExtractionContext;
import net.beldavel.chimerify.core.extraction.ExtractionRootCollector;
import net.beldavel.chimerify.core.framework.reflective.ModelPartReflectionHelper;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * Preferred backend for models rooted in Minecraft ModelPart trees.
 */
public final class ModelPartFrameworkBackend implements ModelExtractionBackend {
    public static final String BACKEND_ID = "chimerify_core:modelpart_framework";

    @Override
    public String backendId() {
        return BACKEND_ID;
    }

    /**
     * Shares evaluateSupport's rules, so a model is supported only if it is an EntityModel with at
     * least one stable root.
     */
    @Override
    public boolean supportsModel(Object model) {
        return evaluateSupport(model).supported();
    }

    @Override
    public SupportEvaluation evaluateSupport(Object model) {
        if (model == null) {
            return SupportEvaluation.unsupported("model is null");
        }
        if (!(model instanceof EntityModel<?> entityModel)) {
            return SupportEvaluation.unsupported("model is not EntityModel: " + model.getClass().getName());
        }
        List<RuntimeRigLibrary.ModelPartRootCandidate> stableRoots = RuntimeRigLibrary.collectStableRoots(entityModel);
        if (stableRoots == null || stableRoots.isEmpty()) {
            return SupportEvaluation.unsupported("no stable ModelPart roots");
        }
        return SupportEvaluation.supported("stable roots=" + stableRoots.size());
    }

    @Override
    public int priority() {
        // Fixed at 1000, well above the reflection fallback's -1000.
        return 1000;
    }

    @Override
    public String describe() {
        return "ModelPartFramework";
    }

    @Override
    public Optional<ExtractedPartGraph> extractGraph(ExtractionBackendRequest request) {
        if (request == null || !(request.model() instanceof EntityModel<?> model)) {
            return Optional.empty();
        }

        List<RuntimeRigLibrary.ModelPartRootCandidate> stableRoots = RuntimeRigLibrary.collectStableRoots(model);
        if (stableRoots == null || stableRoots.isEmpty()) {
            return Optional.empty();
        }

        ResourceLocation entityType = parseEntityType(request.entityTypeId());
        Map<String, ExtractionContext.ExtractedNode> extractedNodes = new LinkedHashMap<>();
        ModelTreeExtractor<ModelPart> treeExtractor = new VanillaTreeExtractor();
        // Roots with a null part or a null or empty id are skipped, since the id becomes both the
        // map key and the source path.
        for (RuntimeRigLibrary.ModelPartRootCandidate root : stableRoots) {
            if (root == null || root.part() == null || root.stableRootId() == null || root.stableRootId().isEmpty()) {
                continue;
            }
            String stableRootId = root.stableRootId();
            // A root is structural when its path has structural segments or when it did not come
            // from a real root.
            boolean structuralRoot = ExtractionRootCollector.pathHasStructuralSegments(stableRootId)
                            || !root.fromRealRoot();
            String originalName = root.sourceDebugName() != null && !root.sourceDebugName().isEmpty()
                    ? root.sourceDebugName()
                    : stableRootId;

            // A fresh set per root, so a part already met under one root is not treated as visited
            // under another; membership is by instance, not equals.
            Set<ModelPart> visited = Collections.newSetFromMap(new IdentityHashMap<>());
            // Each root starts with no parent path, child index -1, depth 0, no texture and an
            // identity parent matrix; the chosen name serves as both the original name and the raw
            // child key.
            ExtractionContext.ExtractedNode node = treeExtractor.convertRecursive(
                    root.part(),
                    stableRootId,
                    null,
                    originalName,
                    originalName,
                    -1,
                    structuralRoot,
                    entityType,
                    null,
                    0,
                    new Matrix4f(),
                    visited
            );
            if (node == null || node.part() == null) {
                continue;
            }

            // The synthetic flag set here is carried into the graph node by the mapper.
            if (!root.fromRealRoot()) {
                node.part().setSyntheticNode(true);
                node.part().addFeatureFlag("synthetic_root");
            }
            // A repeated stable root id replaces the earlier root's node.
            extractedNodes.put(stableRootId, node);
        }

        if (extractedNodes.isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(FrameworkExtractionMapper.toExtractedPartGraph(BACKEND_ID, describe(), extractedNodes));
    }

    /**
     * Returns empty when the model is not an EntityModel or no part was reached.
     */
    @Override
    public Optional<Object> captureModelState(Object model) {
        if (!(model instanceof EntityModel<?> entityModel)) {
            return Optional.empty();
        }

        Map<ModelPart, PartStateSnapshot> snapshots = new IdentityHashMap<>();
        for (RuntimeRigLibrary.ModelPartRootCandidate root : RuntimeRigLibrary.collectStableRoots(entityModel)) {
            if (root == null || root.part() == null) {
                continue;
            }
            captureRecursive(root.part(), snapshots);
        }
        if (snapshots.isEmpty()) {
            return Optional.empty();
        }
        // The stored map is an unmodifiable copy, so later captures cannot alter it.
        return Optional.of(new ModelPartBackendSnapshot(Map.copyOf(snapshots)));
    }

    /**
     * The model argument is not consulted: values are written straight into the ModelPart
     * instances held by the snapshot, and a snapshot of any other type is ignored.
     */
    @Override
    public void restoreModelState(Object model, Object snapshot) {
        if (!(snapshot instanceof ModelPartBackendSnapshot backendSnapshot)) {
            return;
        }
        for (Map.Entry<ModelPart, PartStateSnapshot> entry : backendSnapshot.snapshots().entrySet()) {
            ModelPart part = entry.getKey();
            PartStateSnapshot s = entry.getValue();
            if (part == null || s == null) {
                continue;
            }
            part.f_104200_ = s.x();
            part.f_104201_ = s.y();
            part.f_104202_ = s.z();
            part.f_104203_ = s.xRot();
            part.f_104204_ = s.yRot();
            part.f_104205_ = s.zRot();
            part.f_233553_ = s.xScale();
            part.f_233554_ = s.yScale();
            part.f_233555_ = s.zScale();
            part.f_104207_ = s.visible();
            // A null skipDraw means neither alias field was readable at capture time, so nothing
            // is written for it.
            if (s.skipDraw() != null) {
                writeBooleanField(part, s.skipDraw(), "skipDraw", "skipRender");
            }
        }
    }

    /**
     * A part is recorded before its children are visited; together with the containsKey check,
     * shared parts are captured once and a cycle cannot recurse forever.
     */
    private static void captureRecursive(ModelPart part, Map<ModelPart, PartStateSnapshot> out) {
        if (part == null || out.containsKey(part)) {
            return;
        }
        out.put(part, new PartStateSnapshot(
                part.f_104200_,
                part.f_104201_,
                part.f_104202_,
                part.f_104203_,
                part.f_104204_,
                part.f_104205_,
                part.f_233553_,
                part.f_233554_,
                part.f_233555_,
                part.f_104207_,
                readNullableBooleanField(part, "skipDraw", "skipRender")
        ));
        for (ModelPart child : ModelPartReflectionHelper.getChildren(part).values()) {
            captureRecursive(child, out);
        }
    }

    /**
     * Tries aliases in order; the first accessible boolean field wins, and fields of other types
     * are skipped. Null when none is readable.
     */
    private static Boolean readNullableBooleanField(Object target, String... fieldNames) {
        if (target == null || fieldNames == null) {
            return null;
        }
        for (String name : fieldNames) {
            Field field = findField(target.getClass(), name);
            if (field == null || field.getType() != boolean.class) {
                continue;
            }
            try {
                field.setAccessible(true);
                return field.getBoolean(target);
            } catch (Exception ignored) {
                // Field access denied, try next alias
            }
        }
        return null;
    }

    /**
     * Writes the first boolean field among the aliases that accepts the value, then stops; if none
     * does, the call has no effect.
     */
    private static void writeBooleanField(Object target, boolean value, String... fieldNames) {
        if (target == null || fieldNames == null) {
            return;
        }
        for (String name : fieldNames) {
            Field field = findField(target.getClass(), name);
            if (field == null || field.getType() != boolean.class) {
                continue;
            }
            try {
                field.setAccessible(true);
                field.setBoolean(target, value);
                return;
            } catch (Exception ignored) {
                // Field write denied, try next alias
            }
        }
    }

    /**
     * Walks up the class chain checking declared fields of any visibility, stopping before Object;
     * returns null when no class declares the name.
     */
    private static Field findField(Class<?> type, String name) {
        Class<?> cursor = type;
        while (cursor != null && cursor != Object.class) {
            try {
                return cursor.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                cursor = cursor.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Null, blank or rejected ids give null; the constructor exception is swallowed, so a bad id
     * only drops the entity type.
     */
    private static ResourceLocation parseEntityType(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return new ResourceLocation(raw);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Pose values in the order restoreModelState writes them back; skipDraw is boxed so null can
     * mark that neither alias field was readable.
     */
    private record PartStateSnapshot(
            float x,
            float y,
            float z,
            float xRot,
            float yRot,
            float zRot,
            float xScale,
            float yScale,
            float zScale,
            boolean visible,
            Boolean skipDraw
    ) {
    }

    /**
     * Wraps the per-part map so restoreModelState can recognise its own snapshots by type.
     */
    private record ModelPartBackendSnapshot(Map<ModelPart, PartStateSnapshot> snapshots) {
    }
}
