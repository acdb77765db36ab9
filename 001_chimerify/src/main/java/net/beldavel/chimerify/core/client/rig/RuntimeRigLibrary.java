/*
 * Builds RigSkeleton joint trees from either a ChimerifyPart hierarchy or the ModelPart trees of
 * an entity model. Each joint records its pivots, local and world bounds, a limb classification
 * and six generated attachment points. For models, collectStableRoots first finds the top-level
 * parts and gives each a stable root id. It uses the children of a HierarchicalModel root when it
 * can, and otherwise reflection-found parts ordered by a geometric signature. Results are cached
 * per model instance and per model class in synchronized weak maps, so a layout found once can be
 * matched again on later instances. Joint ids are slash-joined paths, and each child's world
 * matrix is a copy of its parent's multiplied by the child's own transform.
 */
package net.beldavel.chimerify.core.client.rig;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.beldavel.chimerify.api.chimera.CanonicalPartSlot;
import net.beldavel.chimerify.core.client.render.MaskedEntityPartRenderer;
import net.beldavel.chimerify.core.client.render.PartGeometryMeasurer;
import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.beldavel.chimerify.core.framework.reflective.ModelPartReflectionHelper;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Stateless apart from the static caches; the private constructor keeps it from being
 * instantiated.
 */
public final class RuntimeRigLibrary {

    private static final Map<Class<?>, Method> MODEL_ROOT_METHOD_CACHE = new WeakHashMap<>();
    /**
     * Per-class record of which discovery mode last succeeded. Weak keys let entries go once a
     * model class is unreachable. A NONE entry does not stop later discovery, because
     * resolveCachedStableRoots returns an empty list for it and collectStableRoots then runs the
     * full search again.
     */
    private static final Map<Class<?>, StableRootClassDescriptor> STABLE_ROOT_CLASS_CACHE =
        Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Per-instance result, checked before anything else so repeated calls on the same model skip
     * all reflection. Keys are weak, so entries vanish with the model object. Values are the
     * unmodifiable copies made by cacheInstanceRoots.
     */
    private static final Map<Object, List<ModelPartRootCandidate>> STABLE_ROOT_INSTANCE_CACHE =
        Collections.synchronizedMap(new WeakHashMap<>());

    private RuntimeRigLibrary() {
    }

    public static RigSkeleton build(ChimerifyPart rootPart) {
        return build(rootPart, RigBuildOptions.defaults());
    }

    public static RigSkeleton build(ChimerifyPart rootPart, RigBuildOptions options) {
        // A null options argument falls back to defaults. A null rootPart returns the skeleton
        // before this method adds any joint.
        RigBuildOptions safeOptions = options != null ? options : RigBuildOptions.defaults();
        RigSkeleton skeleton = new RigSkeleton("root");
        if (rootPart == null) {
            return skeleton;
        }
        // The root uses id "root", a null parent (so classifyLimbType returns CORE) and an
        // identity matrix, so its world coordinates equal its local ones. Only the children get
        // their own part transform applied.
        addChimeraJointRecursive(skeleton, rootPart, "root", null, false, new Matrix4f(), safeOptions);
        return skeleton;
    }

    public static RigSkeleton buildFromEntityModel(EntityModel<?> model) {
        return buildFromEntityModel(model, RigBuildOptions.defaults());
    }

    public static RigSkeleton buildFromEntityModel(EntityModel<?> model, RigBuildOptions options) {
        RigBuildOptions safeOptions = options != null ? options : RigBuildOptions.defaults();
        // Unlike build, model skeletons start with an explicit CORE "model_root" joint that has
        // zero pivots and empty bounds. Every top-level part hangs under it.
        RigSkeleton skeleton = createModelSkeletonRoot();
        if (model == null) {
            return skeleton;
        }
        List<NamedModelPart> topLevelCandidates = collectTopLevelModelParts(model);
        addTopLevelModelPartsToSkeleton(skeleton, topLevelCandidates, safeOptions);
        return skeleton;
    }

    public static RigSkeleton buildFromModelPartRoots(Map<String, ModelPart> roots) {
        return buildFromModelPartRoots(roots, RigBuildOptions.defaults());
    }

    public static RigSkeleton buildFromModelPartRoots(Map<String, ModelPart> roots, RigBuildOptions options) {
        RigBuildOptions safeOptions = options != null ? options : RigBuildOptions.defaults();
        RigSkeleton skeleton = createModelSkeletonRoot();
        if (roots == null || roots.isEmpty()) {
            return skeleton;
        }

        List<NamedModelPart> topLevelCandidates = new ArrayList<>();
        // The identity set drops a ModelPart that appears under more than one key. The first key
        // seen in the map's iteration order wins.
        Set<ModelPart> visitedTopLevelParts = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Map.Entry<String, ModelPart> entry : roots.entrySet()) {
            addTopLevelCandidate(topLevelCandidates, visitedTopLevelParts, entry.getKey(), entry.getValue());
        }
        addTopLevelModelPartsToSkeleton(skeleton, topLevelCandidates, safeOptions);
        return skeleton;
    }

    private static RigSkeleton createModelSkeletonRoot() {
        // The root joint never receives generated attachment points, because
        // addGeneratedAttachmentPoints is never called for it.
        RigSkeleton skeleton = new RigSkeleton("model_root");
        RigJoint root = new RigJoint(
            "model_root",
            null,
            "model_root",
            null,
            0.0f,
            0.0f,
            0.0f,
            0.0f,
            0.0f,
            0.0f,
            0.0f,
            0.0f,
            0.0f,
            new RigBounds(),
            new RigBounds(),
            RigLimbType.CORE,
            false
        );
        skeleton.addJoint(root);
        return skeleton;
    }

    private static void addTopLevelModelPartsToSkeleton(
        RigSkeleton skeleton,
        List<NamedModelPart> topLevelCandidates,
        RigBuildOptions options
    ) {
        if (skeleton == null || topLevelCandidates == null || topLevelCandidates.isEmpty()) {
            return;
        }

        // This relies on createModelSkeletonRoot having added a joint under the skeleton's root
        // id. Without it, nothing is attached.
        RigJoint root = skeleton.getJoint(skeleton.rootId());
        if (root == null) {
            return;
        }

        Matrix4f identity = new Matrix4f();
        for (NamedModelPart candidate : topLevelCandidates) {
            // Parts already reachable from another top-level candidate are built through that candidate.
            if (candidate == null || candidate.part() == null || isDescendantOfAnotherTopLevel(candidate, topLevelCandidates)) {
                continue;
            }

            // The candidate name is its stable root id, so a HierarchicalModel child "head"
            // becomes "model_root/root/head" and a synthetic root becomes
            // "model_root/synthetic/top_0".
            String childId = "model_root/" + candidate.name();
            root.addChild(childId);

            // Each top-level part starts from a fresh identity copy plus its own transform.
            // Offsets therefore never leak between siblings.
            Matrix4f localTransform = new Matrix4f(identity);
            applyModelPartTransform(localTransform, candidate.part());
            addModelJointRecursive(skeleton, candidate.part(), candidate.name(), childId, "model_root", localTransform, options);
        }
    }

    /**
     * Walks every other candidate's whole subtree, so the cost grows with the number of candidates
     * times the tree size.
     */
    private static boolean isDescendantOfAnotherTopLevel(NamedModelPart candidate, List<NamedModelPart> allCandidates) {
        for (NamedModelPart other : allCandidates) {
            if (other == candidate) {
                continue;
            }
            if (containsChildRecursive(other.part(), candidate.part())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Names are the stable root ids. A part repeated across candidates is kept once, under its
     * first id.
     */
    private static List<NamedModelPart> collectTopLevelModelParts(EntityModel<?> model) {
        List<NamedModelPart> result = new ArrayList<>();
        Set<ModelPart> visitedTopLevelParts = Collections.newSetFromMap(new IdentityHashMap<>());
        List<ModelPartRootCandidate> stableRoots = collectStableRoots(model);
        for (ModelPartRootCandidate candidate : stableRoots) {
            if (candidate == null) {
                continue;
            }
            addTopLevelCandidate(result, visitedTopLevelParts, candidate.stableRootId(), candidate.part());
        }
        return result;
    }

    /**
     * Order follows collectStableRoots. Candidates without a part or with a null or empty id are
     * dropped, and putIfAbsent keeps the first part for a repeated id.
     */
    public static Map<String, ModelPart> collectModelPartRoots(Object owner) {
        Map<String, ModelPart> result = new LinkedHashMap<>();
        if (owner == null) {
            return result;
        }

        for (ModelPartRootCandidate candidate : collectStableRoots(owner)) {
            if (candidate == null
                || candidate.part() == null
                || candidate.stableRootId() == null
                || candidate.stableRootId().isEmpty()) {
                continue;
            }
            result.putIfAbsent(candidate.stableRootId(), candidate.part());
        }
        return result;
    }

    /**
     * Lookup order: instance cache, then replay of the class descriptor, then a fresh
     * HierarchicalModel root read, then synthetic discovery. On success the result is cached for
     * the instance and the class descriptor is overwritten. If nothing is found, an empty list is
     * returned and NONE is recorded.
     */
    public static List<ModelPartRootCandidate> collectStableRoots(Object model) {
        if (model == null) {
            return Collections.emptyList();
        }

        List<ModelPartRootCandidate> instanceCached = STABLE_ROOT_INSTANCE_CACHE.get(model);
        // A cached list counts only if at least one entry has a part and a non-empty id. Otherwise
        // discovery runs again.
        if (isUsableRootList(instanceCached)) {
            return instanceCached;
        }

        Class<?> modelClass = model.getClass();
        StableRootClassDescriptor classDescriptor = STABLE_ROOT_CLASS_CACHE.get(modelClass);
        if (classDescriptor != null) {
            // A REAL_ROOT replay re-reads this instance's hierarchy. A SYNTHETIC replay matches
            // this instance's parts against the recorded signatures.
            List<ModelPartRootCandidate> resolved = resolveCachedStableRoots(model, classDescriptor);
            if (isUsableRootList(resolved)) {
                return cacheInstanceRoots(model, resolved);
            }
        }

        // The real-root path is tried even for a class last cached as SYNTHETIC whose replay
        // failed. A class whose instances start answering through HierarchicalModel therefore
        // switches mode.
        List<ModelPartRootCandidate> realRoot = collectRealRootCandidates(model);
        if (!realRoot.isEmpty()) {
            STABLE_ROOT_CLASS_CACHE.put(modelClass, StableRootClassDescriptor.realRoot());
            return cacheInstanceRoots(model, realRoot);
        }

        List<ModelPartRootCandidate> synthetic = collectSyntheticRootCandidates(model);
        if (!synthetic.isEmpty()) {
            STABLE_ROOT_CLASS_CACHE.put(modelClass, StableRootClassDescriptor.synthetic(describeSyntheticRoots(synthetic)));
            return cacheInstanceRoots(model, synthetic);
        }

        STABLE_ROOT_CLASS_CACHE.put(modelClass, StableRootClassDescriptor.none());
        return Collections.emptyList();
    }

    /**
     * Any mode other than REAL_ROOT or SYNTHETIC, or a failed synthetic match, yields an empty
     * list. The caller treats that as a miss and rediscovers.
     */
    private static List<ModelPartRootCandidate> resolveCachedStableRoots(Object model, StableRootClassDescriptor descriptor) {
        if (descriptor == null) {
            return Collections.emptyList();
        }
        if (descriptor.mode() == StableRootMode.REAL_ROOT) {
            return collectRealRootCandidates(model);
        }
        if (descriptor.mode() == StableRootMode.SYNTHETIC) {
            List<ModelPartRootCandidate> resolved =
                resolveSyntheticCandidatesFromDescriptor(model, descriptor.syntheticDescriptors());
            if (isUsableRootList(resolved)) {
                return resolved;
            }
        }
        return Collections.emptyList();
    }

    private static List<ModelPartRootCandidate> cacheInstanceRoots(Object model, List<ModelPartRootCandidate> roots) {
        if (model == null || roots == null || roots.isEmpty()) {
            return Collections.emptyList();
        }
        // This copy is stored and returned, so every later caller gets the same read-only list
        // object.
        List<ModelPartRootCandidate> copy = Collections.unmodifiableList(new ArrayList<>(roots));
        STABLE_ROOT_INSTANCE_CACHE.put(model, copy);
        return copy;
    }

    /**
     * Null entries and entries lacking a part or id are tolerated as long as one usable entry
     * exists.
     */
    private static boolean isUsableRootList(List<ModelPartRootCandidate> roots) {
        if (roots == null || roots.isEmpty()) {
            return false;
        }
        for (ModelPartRootCandidate candidate : roots) {
            if (candidate != null
                && candidate.part() != null
                && candidate.stableRootId() != null
                && !candidate.stableRootId().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only HierarchicalModel instances qualify. Any exception from m_142109_ is treated as having
     * no root. Children are sorted by key so ids do not depend on map order. For example, key
     * "head" gives "root/head", while a rejected key such as "f_12" at index 0 gives "root/d1_i0".
     */
    private static List<ModelPartRootCandidate> collectRealRootCandidates(Object model) {
        if (model instanceof HierarchicalModel<?> hierarchical) {
            ModelPart root;
            try {
                root = hierarchical.m_142109_();
            } catch (Exception ignored) {
                root = null;
            }
            if (root == null) {
                return Collections.emptyList();
            }
            Map<String, ModelPart> children = ModelPartReflectionHelper.getChildren(root);
            if (children == null || children.isEmpty()) {
                // A root with no children is itself the single candidate, with id "root".
                return Collections.singletonList(new ModelPartRootCandidate(root, "root", true, "root"));
            }

            List<ModelPartRootCandidate> out = new ArrayList<>();
            Set<String> usedSegments = new HashSet<>();
            int index = 0;
            for (Map.Entry<String, ModelPart> entry : sortedModelPartEntries(children)) {
                ModelPart child = entry.getValue();
                if (child == null) {
                    continue;
                }
                String segment = resolveStableChildSegment(entry.getKey(), 1, index, usedSegments);
                // Null keys sort last in sortedModelPartEntries. They get the debug name
                // "root_child_N", where N counts only the non-null children before them.
                String debugName = entry.getKey() != null ? entry.getKey() : ("root_child_" + index);
                out.add(new ModelPartRootCandidate(child, debugName, true, "root/" + segment));
                // The index advances only for non-null children, so structural segments number the
                // kept children consecutively.
                index++;
            }
            // If every child entry was null, the root itself is used so the list is never empty
            // here.
            if (out.isEmpty()) {
                out.add(new ModelPartRootCandidate(root, "root", true, "root"));
            }
            return out;
        }
        return Collections.emptyList();
    }

    /**
     * This path is used when no HierarchicalModel root is available. The helper lists every
     * ModelPart it can find, and the independent ones become roots. Roots are sorted by geometric
     * signature first and discovery-order debug name second. Ids are "synthetic/top_i" by sorted
     * position, so identical layouts get identical ids.
     */
    private static List<ModelPartRootCandidate> collectSyntheticRootCandidates(Object model) {
        List<ModelPart> allCandidates = ModelPartReflectionHelper.findAllParts(model);
        if (allCandidates.isEmpty()) {
            return Collections.emptyList();
        }

        List<ModelPart> topLevel = collectIndependentTopLevelParts(allCandidates);
        if (topLevel.isEmpty()) {
            return Collections.emptyList();
        }

        Map<ModelPart, String> debugNames = new IdentityHashMap<>();
        for (int i = 0; i < allCandidates.size(); i++) {
            // Debug names follow discovery order. putIfAbsent keeps the first index for a part
            // listed twice.
            debugNames.putIfAbsent(allCandidates.get(i), "part_" + i);
        }

        topLevel.sort((a, b) -> compareSyntheticRoots(a, b, debugNames));

        List<ModelPartRootCandidate> out = new ArrayList<>(topLevel.size());
        for (int i = 0; i < topLevel.size(); i++) {
            ModelPart part = topLevel.get(i);
            if (part == null) {
                continue;
            }
            String stableRootId = "synthetic/top_" + i;
            String debugName = debugNames.getOrDefault(part, defaultDebugName(part, i));
            out.add(new ModelPartRootCandidate(part, debugName, false, stableRootId));
        }
        return out;
    }

    /**
     * Each root is stored with its signature and its occurrence number among roots sharing that
     * signature, in list order. For example, two legs with identical geometry and signature S get
     * (S, 0) and (S, 1), which lets a later instance tell them apart.
     */
    private static List<SyntheticRootDescriptor> describeSyntheticRoots(List<ModelPartRootCandidate> roots) {
        if (roots == null || roots.isEmpty()) {
            return Collections.emptyList();
        }

        Map<String, Integer> occurrence = new HashMap<>();
        List<SyntheticRootDescriptor> descriptors = new ArrayList<>(roots.size());
        for (ModelPartRootCandidate root : roots) {
            if (root == null || root.part() == null || root.stableRootId() == null) {
                continue;
            }
            String signature = syntheticSignature(root.part());
            int index = occurrence.getOrDefault(signature, 0);
            occurrence.put(signature, index + 1);
            descriptors.add(new SyntheticRootDescriptor(
                signature,
                index,
                root.stableRootId(),
                root.sourceDebugName()
            ));
        }
        return descriptors;
    }

    /**
     * Only the top-level parts of this instance are grouped by signature, in the same order used
     * when the roots were recorded. Each descriptor then claims one part, preferring the same
     * occurrence number it had when recorded.
     */
    private static List<ModelPartRootCandidate> resolveSyntheticCandidatesFromDescriptor(
        Object model,
        List<SyntheticRootDescriptor> descriptors
    ) {
        if (model == null || descriptors == null || descriptors.isEmpty()) {
            return Collections.emptyList();
        }

        // Discovery, debug naming and sorting repeat collectSyntheticRootCandidates step by step.
        // The buckets then list equal-signature parts in the same order that produced the recorded
        // occurrence numbers.
        List<ModelPart> allCandidates = ModelPartReflectionHelper.findAllParts(model);
        if (allCandidates.isEmpty()) {
            return Collections.emptyList();
        }

        List<ModelPart> topLevel = collectIndependentTopLevelParts(allCandidates);
        Map<ModelPart, String> debugNames = new IdentityHashMap<>();
        for (int i = 0; i < allCandidates.size(); i++) {
            debugNames.putIfAbsent(allCandidates.get(i), "part_" + i);
        }
        topLevel.sort((a, b) -> compareSyntheticRoots(a, b, debugNames));

        Map<String, List<ModelPart>> bySignature = new HashMap<>();
        for (ModelPart candidate : topLevel) {
            String signature = syntheticSignature(candidate);
            bySignature.computeIfAbsent(signature, ignored -> new ArrayList<>()).add(candidate);
        }

        List<ModelPartRootCandidate> out = new ArrayList<>(descriptors.size());
        // Identity set shared across all descriptors, so no part can be claimed twice even if two
        // buckets would offer it.
        Set<ModelPart> used = Collections.newSetFromMap(new IdentityHashMap<>());
        for (SyntheticRootDescriptor descriptor : descriptors) {
            if (descriptor == null) {
                continue;
            }
            List<ModelPart> bucket = bySignature.get(descriptor.signature());
            ModelPart resolved = selectByOccurrence(bucket, descriptor.signatureIndex(), used);
            if (resolved == null) {
                continue;
            }
            out.add(new ModelPartRootCandidate(
                resolved,
                descriptor.sourceDebugName(),
                false,
                descriptor.stableRootId()
            ));
        }

        // Reject the cached layout when fewer than half of its roots could be matched on this instance.
        if (out.size() < Math.max(1, descriptors.size() / 2)) {
            // For example, with 5 recorded roots the threshold is 5 / 2 = 2, so a single match is
            // rejected. With 1 recorded root, its one match is required.
            return Collections.emptyList();
        }
        return out;
    }

    /**
     * Tries the recorded occurrence first and then the first unclaimed part in the bucket.
     * used.add both tests and claims in one step. A negative index is clamped to 0. Returns null
     * for a missing bucket or when every part in it is already claimed.
     */
    private static ModelPart selectByOccurrence(
        List<ModelPart> bucket,
        int preferredIndex,
        Set<ModelPart> used
    ) {
        if (bucket == null || bucket.isEmpty()) {
            return null;
        }

        int index = Math.max(0, preferredIndex);
        if (index < bucket.size()) {
            ModelPart preferred = bucket.get(index);
            if (preferred != null && used.add(preferred)) {
                return preferred;
            }
        }

        for (ModelPart candidate : bucket) {
            if (candidate != null && used.add(candidate)) {
                return candidate;
            }
        }

        return null;
    }

    /**
     * A part is independent when it is not a direct child of any listed part. A deep descendant is
     * therefore excluded whenever its own parent was also found. If every part is someone's child,
     * all distinct parts are returned in the identity set's iteration order, which is not
     * insertion order.
     */
    private static List<ModelPart> collectIndependentTopLevelParts(List<ModelPart> allCandidates) {
        if (allCandidates == null || allCandidates.isEmpty()) {
            return Collections.emptyList();
        }

        Set<ModelPart> allChildren = Collections.newSetFromMap(new IdentityHashMap<>());
        for (ModelPart candidate : allCandidates) {
            if (candidate == null) {
                continue;
            }
            for (ModelPart child : ModelPartReflectionHelper.getChildren(candidate).values()) {
                if (child != null) {
                    allChildren.add(child);
                }
            }
        }

        List<ModelPart> independent = new ArrayList<>();
        Set<ModelPart> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (ModelPart candidate : allCandidates) {
            if (candidate == null || !seen.add(candidate)) {
                continue;
            }
            if (allChildren.contains(candidate)) {
                continue;
            }
            independent.add(candidate);
        }

        if (!independent.isEmpty()) {
            return independent;
        }
        return new ArrayList<>(seen);
    }

    /**
     * Ties on both signature and debug name compare as equal. List.sort is stable, so such parts
     * keep their incoming order.
     */
    private static int compareSyntheticRoots(ModelPart a, ModelPart b, Map<ModelPart, String> debugNames) {
        String aKey = syntheticSortKey(a, debugNames.get(a));
        String bKey = syntheticSortKey(b, debugNames.get(b));
        return aKey.compareTo(bKey);
    }

    private static String syntheticSortKey(ModelPart part, String debugName) {
        return syntheticSignature(part) + "|" + (debugName != null ? debugName : "");
    }

    /**
     * Combines the six local bound values, the f_104200_, f_104201_ and f_104202_ fields, the cube
     * count and the direct child count. Two parts match only when all of these agree at four
     * decimal places.
     */
    private static String syntheticSignature(ModelPart part) {
        RigBounds bounds = resolveLocalBounds(part);
        int cubeCount = ModelPartReflectionHelper.getCubes(part).size();
        int childCount = ModelPartReflectionHelper.getChildren(part).size();
        return stableMetric(bounds.minX) + "|" + stableMetric(bounds.minY) + "|" + stableMetric(bounds.minZ) + "|"
            + stableMetric(bounds.maxX) + "|" + stableMetric(bounds.maxY) + "|" + stableMetric(bounds.maxZ) + "|"
            + stableMetric(part.f_104200_) + "|" + stableMetric(part.f_104201_) + "|" + stableMetric(part.f_104202_) + "|"
            + cubeCount + "|" + childCount;
    }

    /**
     * Locale.ROOT fixes the decimal point, and the forced sign keeps widths aligned. For example,
     * -2.5f becomes "-2.5000" and 3f becomes "+3.0000". NaN and both infinities all collapse to
     * "inf".
     */
    private static String stableMetric(float value) {
        if (!Float.isFinite(value)) {
            return "inf";
        }
        return String.format(Locale.ROOT, "%+.4f", value);
    }

    private static String defaultDebugName(ModelPart part, int index) {
        return "part_" + Math.max(0, index);
    }

    /**
     * A bad or empty key falls back to "d{depth}_i{index}". A sanitized name already taken also
     * falls back, and the index is bumped until free. For example, the sorted keys "left leg" then
     * "left_leg" both sanitize to "left_leg", so the second one gets "d1_i1" when its index is 1.
     */
    private static String resolveStableChildSegment(String rawKey, int depth, int index, Set<String> usedSegments) {
        String sanitized = sanitizeStableSegment(rawKey);
        boolean structural = isBadStableChildKey(rawKey) || sanitized.isEmpty();
        String segment = structural ? buildStructuralSegment(depth, index) : sanitized;
        if (usedSegments.contains(segment)) {
            segment = buildStructuralSegment(depth, index);
            structural = true;
        }

        int fallbackIndex = index;
        while (usedSegments.contains(segment)) {
            fallbackIndex++;
            segment = buildStructuralSegment(depth, fallbackIndex);
            structural = true;
        }
        usedSegments.add(segment);
        return segment;
    }

    /**
     * Rejects null, empty and one-character keys, placeholder words, names starting with "field_",
     * "f_" or "this$", and a single letter followed by up to three digits, such as "a" or "b12".
     * The comparison is made after trimming and lowercasing.
     */
    private static boolean isBadStableChildKey(String rawKey) {
        if (rawKey == null) {
            return true;
        }
        String key = rawKey.trim().toLowerCase(Locale.ROOT);
        if (key.isEmpty() || key.length() <= 1) {
            return true;
        }
        if (key.equals("null") || key.equals("none") || key.equals("unnamed") || key.equals("child")) {
            return true;
        }
        if (key.startsWith("field_") || key.startsWith("f_") || key.startsWith("this$")) {
            return true;
        }
        return key.matches("^[a-z]\\d{0,3}$");
    }

    /**
     * Negative inputs are clamped to 0. For example, (1, 2) gives "d1_i2".
     */
    private static String buildStructuralSegment(int depth, int index) {
        return "d" + Math.max(0, depth) + "_i" + Math.max(0, index);
    }

    /**
     * Slashes, backslashes, colons, spaces and any character other than a letter, digit, '_', '-'
     * or '.' become '_'. Runs of '_' are collapsed, and one leading and one trailing '_' are
     * removed. Case is kept. For example, " /Left Arm:Upper " becomes "Left_Arm_Upper".
     */
    private static String sanitizeStableSegment(String value) {
        if (value == null) {
            return "";
        }
        String normalized = value.trim().replace('\\', '/');
        if (normalized.isEmpty()) {
            return "";
        }
        normalized = normalized.replace('/', '_').replace(':', '_').replace(' ', '_');
        StringBuilder out = new StringBuilder(normalized.length());
        for (int i = 0; i < normalized.length(); i++) {
            char c = normalized.charAt(i);
            boolean allowed = Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.';
            out.append(allowed ? c : '_');
        }
        String compact = out.toString().replaceAll("_+", "_");
        if (compact.startsWith("_")) {
            compact = compact.substring(1);
        }
        if (compact.endsWith("_")) {
            compact = compact.substring(0, compact.length() - 1);
        }
        return compact;
    }

    /**
     * Parts are deduplicated by identity, and the first name wins. A null or empty name becomes
     * "part_" plus the count accepted so far, so the third accepted entry would be "part_2".
     */
    private static void addTopLevelCandidate(
        List<NamedModelPart> out,
        Set<ModelPart> visited,
        String name,
        ModelPart part
    ) {
        if (out == null || visited == null || part == null) {
            return;
        }
        if (!visited.add(part)) {
            return;
        }
        String safeName = (name == null || name.isEmpty()) ? ("part_" + out.size()) : name;
        out.add(new NamedModelPart(safeName, part));
    }

    /**
     * The identity visited set stops cycles and shared subtrees from being walked twice. It also
     * makes the search finite on cyclic graphs.
     */
    private static boolean containsChildRecursive(ModelPart parent, ModelPart expectedChild) {
        if (parent == null || expectedChild == null) {
            return false;
        }
        Set<ModelPart> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        return containsChildRecursive(parent, expectedChild, visited);
    }

    private static boolean containsChildRecursive(ModelPart parent, ModelPart expectedChild, Set<ModelPart> visited) {
        if (parent == null || !visited.add(parent)) {
            return false;
        }
        for (Map.Entry<String, ModelPart> childEntry : sortedModelPartEntries(getChildren(parent))) {
            ModelPart child = childEntry.getValue();
            if (child == null) {
                continue;
            }
            if (child == expectedChild || containsChildRecursive(child, expectedChild, visited)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The caller has already folded this part's own transform into worldTransform, so the local
     * origin maps to the world pivot. Children are visited in the map's iteration order. A child
     * filtered out by the options is dropped together with its whole subtree.
     */
    private static void addChimeraJointRecursive(
        RigSkeleton skeleton,
        ChimerifyPart part,
        String jointId,
        String parentId,
        boolean runtimeAttachment,
        Matrix4f worldTransform,
        RigBuildOptions options
    ) {
        if (part == null) {
            return;
        }

        RigBounds localBounds = resolveLocalBounds(part);
        RigBounds worldBounds = localBounds.transformed(worldTransform);
        // The origin transformed by the matrix is the matrix's translation, which is where the
        // part's pivot lies in world space.
        Vector4f worldPivot = transformPoint(worldTransform, 0.0f, 0.0f, 0.0f);

        RigLimbType limbType = classifyLimbType(
            part.partName,
            part.getCanonicalSlot(),
            part.getPartCategory(),
            part.getLimbHint(),
            part.isPrimaryBody,
            parentId,
            part.basePivotX,
            part.basePivotY,
            part.basePivotZ,
            localBounds,
            options
        );

        RigJoint joint = new RigJoint(
            jointId,
            parentId,
            part.partName,
            part.entityType,
            part.basePivotX,
            part.basePivotY,
            part.basePivotZ,
            part.baseRotX,
            part.baseRotY,
            part.baseRotZ,
            worldPivot.x,
            worldPivot.y,
            worldPivot.z,
            localBounds,
            worldBounds,
            limbType,
            runtimeAttachment
        );

        skeleton.addJoint(joint);

        addGeneratedAttachmentPoints(skeleton, jointId, localBounds, worldTransform, options);

        if (part.children == null || part.children.isEmpty()) {
            return;
        }

        for (Map.Entry<String, ChimerifyPart> entry : part.children.entrySet()) {
            String childKey = entry.getKey();
            ChimerifyPart child = entry.getValue();
            if (child == null || childKey == null || childKey.isEmpty()) {
                continue;
            }

            // The runtimeAttachment flag is passed down to the child's joint.
            // includeRuntimeChildren and includeStaticChildren gate the two kinds independently.
            boolean isRuntime = MaskedEntityPartRenderer.isRuntimeAttachmentKey(childKey);
            if (isRuntime && !options.includeRuntimeChildren()) {
                continue;
            }
            if (!isRuntime && !options.includeStaticChildren()) {
                continue;
            }

            // Ids nest by key. For example, key "claw" under "root/left_arm" gives
            // "root/left_arm/claw".
            String childId = jointId + "/" + childKey;
            joint.addChild(childId);

            // The child gets a copy so later siblings still start from this joint's own matrix.
            Matrix4f childTransform = new Matrix4f(worldTransform);
            RigTransforms.applyPartTransform(
                childTransform,
                child.basePivotX,
                child.basePivotY,
                child.basePivotZ,
                child.baseRotX,
                child.baseRotY,
                child.baseRotZ
            );
            addChimeraJointRecursive(skeleton, child, childId, jointId, isRuntime, childTransform, options);
        }
    }

    /**
     * ModelParts carry no canonical slot, category or hint, so classification here relies only on
     * the part name and the geometry. Children are visited in sorted key order. A child's
     * sourceName is its bare key, while its joint id is the full path. Children with a null or
     * empty name are skipped along with their subtrees.
     */
    private static void addModelJointRecursive(
        RigSkeleton skeleton,
        ModelPart modelPart,
        String sourceName,
        String jointId,
        String parentId,
        Matrix4f worldTransform,
        RigBuildOptions options
    ) {
        RigBounds localBounds = resolveLocalBounds(modelPart);
        RigBounds worldBounds = localBounds.transformed(worldTransform);
        Vector4f worldPivot = transformPoint(worldTransform, 0.0f, 0.0f, 0.0f);

        RigLimbType limbType = classifyLimbType(
            sourceName,
            null,
            null,
            null,
            false,
            parentId,
            modelPart.f_104200_,
            modelPart.f_104201_,
            modelPart.f_104202_,
            localBounds,
            options
        );

        RigJoint joint = new RigJoint(
            jointId,
            parentId,
            sourceName,
            null,
            modelPart.f_104200_,
            modelPart.f_104201_,
            modelPart.f_104202_,
            modelPart.f_104203_,
            modelPart.f_104204_,
            modelPart.f_104205_,
            worldPivot.x,
            worldPivot.y,
            worldPivot.z,
            localBounds,
            worldBounds,
            limbType,
            false
        );

        skeleton.addJoint(joint);

        addGeneratedAttachmentPoints(skeleton, jointId, localBounds, worldTransform, options);

        for (Map.Entry<String, ModelPart> childEntry : sortedModelPartEntries(getChildren(modelPart))) {
            String childName = childEntry.getKey();
            ModelPart child = childEntry.getValue();
            if (child == null || childName == null || childName.isEmpty()) {
                continue;
            }

            String childId = jointId + "/" + childName;
            joint.addChild(childId);

            Matrix4f childTransform = new Matrix4f(worldTransform);
            applyModelPartTransform(childTransform, child);
            addModelJointRecursive(skeleton, child, childName, childId, jointId, childTransform, options);
        }
    }

    /**
     * Each cube adds its origin and its origin plus its size, so negative sizes still widen the
     * box. If the cubes yield no valid box, the PartGeometryMeasurer estimate is used. If that
     * also fails, a unit box from -0.5 to 0.5 is used, so the result is always valid.
     */
    private static RigBounds resolveLocalBounds(ChimerifyPart part) {
        RigBounds local = new RigBounds();

        if (part != null && part.cubes != null && !part.cubes.isEmpty()) {
            for (ChimerifyPart.CubeDefinition cube : part.cubes) {
                local.include(cube.originX, cube.originY, cube.originZ);
                local.include(cube.originX + cube.sizeX, cube.originY + cube.sizeY, cube.originZ + cube.sizeZ);
            }
        }

        if (local.isValid()) {
            return local;
        }

        PartGeometryMeasurer.PartBounds runtimeBounds = PartGeometryMeasurer.estimatePartBounds(part);
        if (runtimeBounds != null && runtimeBounds.isValid()) {
            local.include(runtimeBounds.minX, runtimeBounds.minY, runtimeBounds.minZ);
            local.include(runtimeBounds.maxX, runtimeBounds.maxY, runtimeBounds.maxZ);
            if (local.isValid()) {
                return local;
            }
        }

        local.include(-0.5f, -0.5f, -0.5f);
        local.include(0.5f, 0.5f, 0.5f);
        return local;
    }

    /**
     * Uses cube extents only, with no fallback. A part without readable cubes returns bounds that
     * may fail isValid, which makes addGeneratedAttachmentPoints skip it.
     */
    private static RigBounds resolveLocalBounds(ModelPart part) {
        RigBounds local = new RigBounds();
        for (Object cube : getCubes(part)) {
            float[] minMax = extractCubeMinMax(cube);
            if (minMax == null) {
                continue;
            }
            local.include(minMax[0], minMax[1], minMax[2]);
            local.include(minMax[3], minMax[4], minMax[5]);
        }

        if (local.isValid()) {
            return local;
        }

        return local;
    }

    /**
     * Tries each source in order and stops at the first match: root or primary body, canonical
     * slot, category, exact hint, then name substrings. Only when none applies does it fall back
     * to shape and pivot.
     */
    private static RigLimbType classifyLimbType(
        String sourceNameOrHint,
        CanonicalPartSlot canonicalSlot,
        ChimerifyPart.PartCategory category,
        String limbHint,
        boolean isPrimaryBody,
        String parentId,
        float pivotX,
        float pivotY,
        float pivotZ,
        RigBounds localBounds,
        RigBuildOptions options
    ) {
        if (parentId == null || isPrimaryBody) {
            return RigLimbType.CORE;
        }

        if (canonicalSlot != null) {
            // Slots not listed here all map to LIMB.
            return switch (canonicalSlot) {
                case HEAD -> RigLimbType.HEAD;
                case BODY -> RigLimbType.BODY;
                case LEG -> RigLimbType.LEG;
                case LIMB -> RigLimbType.LIMB;
                default -> RigLimbType.LIMB;
            };
        }

        if (category == ChimerifyPart.PartCategory.HEAD) {
            return RigLimbType.HEAD;
        }
        if (category == ChimerifyPart.PartCategory.BODY) {
            return RigLimbType.BODY;
        }

        if (limbHint != null && !limbHint.isEmpty()) {
            if (limbHint.equals("head")) {
                return RigLimbType.HEAD;
            }
            if (limbHint.equals("arm")) {
                return RigLimbType.ARM;
            }
            if (limbHint.equals("leg")) {
                return RigLimbType.LEG;
            }
            if (limbHint.equals("wing")) {
                return RigLimbType.WING;
            }
            if (limbHint.equals("tail")) {
                return RigLimbType.TAIL;
            }
        }

        // Substring order decides mixed names. "head_wing" gives HEAD and "tail_leg" gives TAIL.
        // "body_arm" gives ARM because body is checked last, and "forearm" also gives ARM.
        String name = sourceNameOrHint != null ? sourceNameOrHint.toLowerCase(Locale.ROOT) : "";
        if (name.contains("head")) {
            return RigLimbType.HEAD;
        }
        if (name.contains("wing")) {
            return RigLimbType.WING;
        }
        if (name.contains("tail")) {
            return RigLimbType.TAIL;
        }
        if (name.contains("arm") || name.contains("hand")) {
            return RigLimbType.ARM;
        }
        if (name.contains("leg") || name.contains("foot")) {
            return RigLimbType.LEG;
        }
        if (name.contains("body") || name.contains("torso") || name.contains("chest")) {
            return RigLimbType.BODY;
        }

        // No name hints: fall back to shape and the dominant pivot axis.
        float sx = Math.max(0.001f, localBounds.sizeX());
        float sy = Math.max(0.001f, localBounds.sizeY());
        float sz = Math.max(0.001f, localBounds.sizeZ());
        float max = Math.max(sx, Math.max(sy, sz));
        float min = Math.min(sx, Math.min(sy, sz));
        // Each side is clamped to 0.001 so a flat box cannot divide by zero. For example, a 2×6×2
        // box has aspect 3, while a 4×0×2 box has aspect 4 / 0.001 = 4000.
        float aspect = max / min;

        float absX = Math.abs(pivotX);
        float absY = Math.abs(pivotY);
        float absZ = Math.abs(pivotZ);

        // Both branches give the same result when one pivot axis is strictly largest. They differ
        // only on ties such as a zero pivot, where a compact shape becomes BODY and an elongated
        // one becomes LIMB.
        if (aspect < options.minLimbAspectRatio()) {
            if (absY > absX && absY > absZ) {
                return RigLimbType.LEG;
            }
            if (absX > absY && absX > absZ) {
                return RigLimbType.ARM;
            }
            if (absZ > absX && absZ > absY) {
                return RigLimbType.TAIL;
            }
            return RigLimbType.BODY;
        }

        if (absY > absX && absY > absZ) {
            return RigLimbType.LEG;
        }
        if (absX > absY && absX > absZ) {
            return RigLimbType.ARM;
        }
        if (absZ > absX && absZ > absY) {
            return RigLimbType.TAIL;
        }

        return RigLimbType.LIMB;
    }

    /**
     * Places six points at the centres of the box faces, each with an outward axis normal. The
     * size is the smallest extent times the factor, but never below 0.05. For example, a 4×12×4
     * box with factor 0.25 gives 1.0.
     */
    private static void addGeneratedAttachmentPoints(
        RigSkeleton skeleton,
        String jointId,
        RigBounds bounds,
        Matrix4f worldTransform,
        RigBuildOptions options
    ) {
        if (skeleton == null || jointId == null || !bounds.isValid()) {
            return;
        }

        float cx = bounds.centerX();
        float cy = bounds.centerY();
        float cz = bounds.centerZ();
        float sx = Math.max(0.001f, bounds.sizeX());
        float sy = Math.max(0.001f, bounds.sizeY());
        float sz = Math.max(0.001f, bounds.sizeZ());
        float baseSize = Math.max(0.05f, Math.min(sx, Math.min(sy, sz)) * options.generatedSocketSizeFactor());

        addGeneratedPoint(skeleton, jointId, cx, bounds.maxY, cz, 0.0f, 1.0f, 0.0f, baseSize, worldTransform);
        addGeneratedPoint(skeleton, jointId, cx, bounds.minY, cz, 0.0f, -1.0f, 0.0f, baseSize, worldTransform);
        addGeneratedPoint(skeleton, jointId, bounds.maxX, cy, cz, 1.0f, 0.0f, 0.0f, baseSize, worldTransform);
        addGeneratedPoint(skeleton, jointId, bounds.minX, cy, cz, -1.0f, 0.0f, 0.0f, baseSize, worldTransform);
        addGeneratedPoint(skeleton, jointId, cx, cy, bounds.maxZ, 0.0f, 0.0f, 1.0f, baseSize, worldTransform);
        addGeneratedPoint(skeleton, jointId, cx, cy, bounds.minZ, 0.0f, 0.0f, -1.0f, baseSize, worldTransform);
    }

    /**
     * The point uses w = 1 so it picks up the translation. The normal uses w = 0 so only rotation
     * and scale apply. The normal is then renormalized, because scale changes its length. If the
     * transform collapses it (length ≤ 0.0001), the local axis normal is kept instead.
     */
    private static void addGeneratedPoint(
        RigSkeleton skeleton,
        String jointId,
        float localX,
        float localY,
        float localZ,
        float nx,
        float ny,
        float nz,
        float size,
        Matrix4f worldTransform
    ) {
        Vector4f world = new Vector4f(localX, localY, localZ, 1.0f);
        world.mul(worldTransform);

        Vector4f worldNormal = new Vector4f(nx, ny, nz, 0.0f);
        worldNormal.mul(worldTransform);

        float len = (float) Math.sqrt(worldNormal.x * worldNormal.x + worldNormal.y * worldNormal.y + worldNormal.z * worldNormal.z);
        if (len > 0.0001f) {
            worldNormal.x /= len;
            worldNormal.y /= len;
            worldNormal.z /= len;
        } else {
            worldNormal.x = nx;
            worldNormal.y = ny;
            worldNormal.z = nz;
        }

        skeleton.addAttachmentPoint(new RigAttachmentPoint(
            jointId,
            localX,
            localY,
            localZ,
            world.x,
            world.y,
            world.z,
            worldNormal.x,
            worldNormal.y,
            worldNormal.z,
            size,
            true
        ));
    }

    /**
     * The order is translate, then rotate through RigTransforms, then scale. A child's offset is
     * therefore expressed in its parent's rotated and scaled frame. The scale step is skipped when
     * all three f_23355x values are exactly 1.
     */
    private static void applyModelPartTransform(Matrix4f transform, ModelPart part) {
        transform.translate(part.f_104200_, part.f_104201_, part.f_104202_);
        RigTransforms.applyPartRotation(transform, part.f_104203_, part.f_104204_, part.f_104205_);
        if (part.f_233553_ != 1.0f || part.f_233554_ != 1.0f || part.f_233555_ != 1.0f) {
            transform.scale(part.f_233553_, part.f_233554_, part.f_233555_);
        }
    }

    private static Vector4f transformPoint(Matrix4f transform, float x, float y, float z) {
        Vector4f world = new Vector4f(x, y, z, 1.0f);
        world.mul(transform);
        return world;
    }

    private static ModelPart getModelRootPart(EntityModel<?> model) {
        if (model == null) {
            return null;
        }

        Method rootMethod = getModelRootMethod(model.getClass());
        if (rootMethod == null) {
            return null;
        }

        try {
            Object rootValue = rootMethod.invoke(model);
            return rootValue instanceof ModelPart part ? part : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static Method getModelRootMethod(Class<?> clazz) {
        if (clazz == null) {
            return null;
        }
        if (MODEL_ROOT_METHOD_CACHE.containsKey(clazz)) {
            return MODEL_ROOT_METHOD_CACHE.get(clazz);
        }

        Method found = null;
        try {
            Method publicRoot = clazz.getMethod("root");
            if (publicRoot.getParameterCount() == 0 && ModelPart.class.isAssignableFrom(publicRoot.getReturnType())) {
                found = publicRoot;
                try {
                    publicRoot.setAccessible(true);
                } catch (Exception ignored) {
                }
            }
        } catch (NoSuchMethodException ignored) {
        }

        if (found == null) {
            Class<?> current = clazz;
            while (current != null && current != Object.class && found == null) {
                for (Method method : current.getDeclaredMethods()) {
                    if (!"root".equals(method.getName()) || method.getParameterCount() != 0) {
                        continue;
                    }
                    if (!ModelPart.class.isAssignableFrom(method.getReturnType())) {
                        continue;
                    }
                    try {
                        method.setAccessible(true);
                    } catch (Exception ignored) {
                    }
                    found = method;
                    break;
                }
                current = current.getSuperclass();
            }
        }

        MODEL_ROOT_METHOD_CACHE.put(clazz, found);
        return found;
    }

    /**
     * Returns a sorted copy and leaves the source map untouched. Null keys go last. This gives the
     * same traversal order whatever map type the helper returns.
     */
    private static List<Map.Entry<String, ModelPart>> sortedModelPartEntries(Map<String, ModelPart> source) {
        if (source == null || source.isEmpty()) {
            return Collections.emptyList();
        }
        List<Map.Entry<String, ModelPart>> entries = new ArrayList<>(source.entrySet());
        entries.sort((a, b) -> {
            String ak = a.getKey();
            String bk = b.getKey();
            if (ak == null && bk == null) {
                return 0;
            }
            if (ak == null) {
                return 1;
            }
            if (bk == null) {
                return -1;
            }
            return ak.compareTo(bk);
        });
        return entries;
    }

    private static Map<String, ModelPart> getChildren(ModelPart part) {
        return ModelPartReflectionHelper.getChildren(part);
    }

    private static List<ModelPart.Cube> getCubes(ModelPart part) {
        return ModelPartReflectionHelper.getCubes(part);
    }

    /**
     * Anything that is not a ModelPart.Cube yields null, and resolveLocalBounds skips it.
     */
    private static float[] extractCubeMinMax(Object cubeObj) {
        if (cubeObj instanceof ModelPart.Cube cube) {
            return ModelPartReflectionHelper.extractCubeMinMax(cube);
        }
        return null;
    }

    /**
     * Every outcome is cached, but only REAL_ROOT and SYNTHETIC can be replayed. NONE always leads
     * back to full discovery.
     */
    private enum StableRootMode {
        REAL_ROOT,
        SYNTHETIC,
        NONE
    }

    /**
     * synthetic() stores an unmodifiable copy, so later changes to the caller's list do not alter
     * the cached layout.
     */
    private record StableRootClassDescriptor(
        StableRootMode mode,
        List<SyntheticRootDescriptor> syntheticDescriptors
    ) {
        static StableRootClassDescriptor realRoot() {
            return new StableRootClassDescriptor(StableRootMode.REAL_ROOT, Collections.emptyList());
        }

        static StableRootClassDescriptor synthetic(List<SyntheticRootDescriptor> descriptors) {
            List<SyntheticRootDescriptor> safe = descriptors == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(descriptors));
            return new StableRootClassDescriptor(StableRootMode.SYNTHETIC, safe);
        }

        static StableRootClassDescriptor none() {
            return new StableRootClassDescriptor(StableRootMode.NONE, Collections.emptyList());
        }
    }

    /**
     * signatureIndex is the occurrence number among recorded roots with the same signature.
     * selectByOccurrence uses it to prefer the same part position on a new instance.
     */
    private record SyntheticRootDescriptor(
        String signature,
        int signatureIndex,
        String stableRootId,
        String sourceDebugName
    ) {
    }

    /**
     * The name becomes the joint id segment under "model_root/".
     */
    private record NamedModelPart(String name, ModelPart part) {
    }

    /**
     * fromRealRoot is true for candidates read from a HierarchicalModel root and false for
     * synthetic ones. stableRootId has the form "root", "root/<segment>" or "synthetic/top_<i>".
     */
    public record ModelPartRootCandidate(
        ModelPart part,
        String sourceDebugName,
        boolean fromRealRoot,
        String stableRootId
    ) {
    }
}
