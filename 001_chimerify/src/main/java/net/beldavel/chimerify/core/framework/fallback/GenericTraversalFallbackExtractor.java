/*
 * Turns an arbitrary live model object into a tree of extracted nodes by reflection, without
 * knowing its concrete type. Part-like objects are first gathered from root(), getAllParts() or a
 * parts field, then expanded and linked to parents through getParent() and child containers. Parts
 * without a parent become roots, and each root is emitted depth-first into ChimerifyPart nodes.
 * Pivot, rotation, scale, cubes and names are guessed from common field and getter names, and
 * world transforms are composed down the tree. One identity-based emitted set is shared across all
 * roots, so each object appears at most once in the whole result.
 */
package net.beldavel.chimerify.core.framework.fallback;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.beldavel.chimerify.core.client.rig.RigBounds;
import net.beldavel.chimerify.core.client.rig.RigTransforms;
import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.beldavel.chimerify.core.extraction.ExtractionContext;
import net.beldavel.chimerify.core.extraction.ExtractionMathUtils;
import net.beldavel.chimerify.core.extraction.ExtractionRootCollector;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * Structural fallback extractor that reflectively traverses a live model object graph.
 */
public final class GenericTraversalFallbackExtractor {
    /**
     * Only static helpers live here, so the class cannot be instantiated.
     */
    private GenericTraversalFallbackExtractor() {}

    /** Attempts opaque model traversal extraction from a live runtime object graph. */
    public static Map<String, ExtractionContext.ExtractedNode> tryExtract(
            Object model,
            ResourceLocation entityType,
            ResourceLocation texture
    ) {
        // A null model yields an empty map rather than null, so callers can test the result with
        // isEmpty().
        if (model == null) {
            return Collections.emptyMap();
        }

        List<Object> parts = collectAllParts(model);
        if (parts.isEmpty()) {
            return Collections.emptyMap();
        }
        // The set uses identity, so two distinct part objects that compare equal are still kept
        // apart, and a part's own equals or hashCode is never called.
        Set<Object> partSet = Collections.newSetFromMap(new IdentityHashMap<>());
        partSet.addAll(parts);

        // Aliases are gathered before the parent links are built. Children discovered later by
        // collectParentLinks are not yet in partSet, so they get no model-field alias and must be
        // named from their own fields.
        Map<Object, String> aliasByPart = collectModelFieldAliases(model, partSet);

        // This call mutates both parts and partSet, appending children found in containers. The
        // root scan below therefore walks the grown list.
        Map<Object, Object> parentByPart = collectParentLinks(parts, partSet);
        Map<Object, List<Object>> childrenByParent = buildChildrenIndex(parentByPart);

        List<Object> roots = new ArrayList<>();
        for (Object part : parts) {
            if (part == null) {
                continue;
            }
            if (!parentByPart.containsKey(part)) {
                roots.add(part);
            }
        }
        // If every part has a parent, for example A's parent is B and B's parent is A, all parts
        // become roots. The emitted set then handles the overlap: root A emits A and nests B under
        // it, and root B is skipped because B was already emitted.
        if (roots.isEmpty()) {
            roots.addAll(parts);
        }

        Map<String, ExtractionContext.ExtractedNode> extracted = new LinkedHashMap<>();
        Set<Object> emitted = Collections.newSetFromMap(new IdentityHashMap<>());

        // rootIndex advances for skipped roots too, so a fallback name such as root_3 reflects the
        // root's position in the roots list.
        int rootIndex = 0;
        for (Object root : roots) {
            if (root == null || emitted.contains(root)) {
                rootIndex++;
                continue;
            }

            String preferredAlias = aliasByPart.get(root);
            String originalName = resolvePartName(root, preferredAlias, "root_" + rootIndex);
            // Uniqueness is checked only against keys already stored in extracted. A root that
            // produced no node leaves no key behind.
            String rootPath = buildRootPath(originalName, rootIndex, extracted.keySet());

            // Each root starts at depth 0 with an identity world matrix and an empty parent path,
            // and it is the only call that marks the node as structural.
            ExtractionContext.ExtractedNode node = buildRecursive(
                    root,
                    rootPath,
                    "",
                    originalName,
                    originalName,
                    rootIndex,
                    true,
                    entityType,
                    texture,
                    0,
                    new Matrix4f(),
                    emitted,
                    childrenByParent,
                    aliasByPart
            );

            // buildRecursive returns null for a blank path, excess depth or an already emitted
            // object, and such roots add no entry.
            if (node != null && node.part() != null) {
                extracted.put(rootPath, node);
            }

            rootIndex++;
        }

        return extracted;
    }

    /**
     * Emits one part and then its unemitted children depth-first, passing its own world transform
     * down as each child's parent transform. The depth check allows levels 0 through 10. Anything
     * deeper returns null and is dropped from its parent's children.
     */
    private static ExtractionContext.ExtractedNode buildRecursive(
            Object partObject,
            String sourcePath,
            String parentSourcePath,
            String originalName,
            String rawChildKey,
            int childIndex,
            boolean structuralPath,
            ResourceLocation entityType,
            ResourceLocation texture,
            int depth,
            Matrix4f parentWorld,
            Set<Object> emitted,
            Map<Object, List<Object>> childrenByParent,
            Map<Object, String> aliasByPart
    ) {
        // Guard against malformed model graphs and runaway recursion.
        if (partObject == null || sourcePath == null || sourcePath.isBlank() || depth > 10) {
            return null;
        }
        // The part is marked before its children are visited, so a cycle back to it stops here
        // instead of recursing forever.
        if (!emitted.add(partObject)) {
            return null;
        }

        ChimerifyPart part = new ChimerifyPart(sourcePath, entityType, texture);
        part.setSourcePath(sourcePath);
        part.setParentSourcePath(parentSourcePath != null ? parentSourcePath : "");
        part.setOriginalName(originalName != null ? originalName : sourcePath);
        part.setDisplayName(part.getOriginalName());
        part.setLastSegment(deriveLastSegment(sourcePath));
        part.setRawChildKey(rawChildKey != null ? rawChildKey : "");
        part.setChildIndex(childIndex);
        part.setStructuralPath(structuralPath);
        part.setSyntheticNode(true);
        part.partName = part.getOriginalName();

        // Each readFloat call tries the listed names in order, checking the field and then its
        // getter, and the first numeric value wins. If a part has no rotationPointX but has pivotX
        // equal to 2, the X pivot becomes 2; if no name matches, it stays 0.
        part.basePivotX = readFloat(partObject, 0.0f, "rotationPointX", "pivotX", "x", "posX");
        part.basePivotY = readFloat(partObject, 0.0f, "rotationPointY", "pivotY", "y", "posY");
        part.basePivotZ = readFloat(partObject, 0.0f, "rotationPointZ", "pivotZ", "z", "posZ");

        part.baseRotX = readFloat(partObject, 0.0f, "rotateAngleX", "xRot", "rotationX");
        part.baseRotY = readFloat(partObject, 0.0f, "rotateAngleY", "yRot", "rotationY");
        part.baseRotZ = readFloat(partObject, 0.0f, "rotateAngleZ", "zRot", "rotationZ");

        // Scale defaults to 1, so a part with no readable scale leaves the transform unscaled.
        part.scaleX = readFloat(partObject, 1.0f, "scaleX", "xScale");
        part.scaleY = readFloat(partObject, 1.0f, "scaleY", "yScale");
        part.scaleZ = readFloat(partObject, 1.0f, "scaleZ", "zScale");

        addCubes(part, partObject);

        // Proxy cube for nodes without readable cube data.
        if (part.cubes.isEmpty()) {
            // The proxy cube is centred on the origin and its edge is the largest readable box
            // dimension. With width 4 and height 2 the size is 4, so the cube spans -2 to 2. When
            // nothing exceeds 0.35, for example all zero, the edge becomes 6 and spans -3 to 3.
            float width = readFloat(partObject, 0.0f, "boxWidth", "width", "sizeX");
            float height = readFloat(partObject, 0.0f, "boxHeight", "height", "sizeY");
            float depthSize = readFloat(partObject, 0.0f, "boxDepth", "depth", "sizeZ");
            float syntheticSize = Math.max(0.35f, Math.max(Math.max(width, height), depthSize));
            if (syntheticSize <= 0.35f) {
                syntheticSize = 6.0f;
            }
            float half = syntheticSize * 0.5f;
            part.cubes.add(new ChimerifyPart.CubeDefinition(
                    -half,
                    -half,
                    -half,
                    syntheticSize,
                    syntheticSize,
                    syntheticSize,
                    0.0f,
                    0.0f
            ));
        }

        part.addFeatureFlag("fallback_generic_traversal");

        // Local bounds come from the cubes just collected, so the proxy cube above is what gives a
        // cube-less part non-empty bounds.
        Matrix4f worldTransform = composeWorldTransform(parentWorld, part);
        RigBounds localBounds = ExtractionMathUtils.computeLocalBounds(part);
        RigBounds worldBounds = localBounds.transformed(worldTransform);

        List<Object> children = childrenByParent.getOrDefault(partObject, List.of());
        // Segment names only need to be unique among siblings, because the full child path is
        // prefixed with this part's path.
        Set<String> usedSegments = new HashSet<>();
        int localChildIndex = 0;
        for (Object child : children) {
            // Skipped children still consume an index, so childIndex and fallback names like
            // part_2 match the child's position in the list.
            if (child == null || emitted.contains(child)) {
                localChildIndex++;
                continue;
            }

            String childAlias = aliasByPart.get(child);
            String childOriginalName = resolvePartName(child, childAlias, "part_" + localChildIndex);
            // The depth passed here is used only to build a fallback segment such as d2_i0 when
            // the name sanitises to blank.
            String childSegment = buildChildSegment(childOriginalName, depth + 1, localChildIndex, usedSegments);
            String childPath = sourcePath + "/" + childSegment;

            ExtractionContext.ExtractedNode childNode = buildRecursive(
                    child,
                    childPath,
                    sourcePath,
                    childOriginalName,
                    childOriginalName,
                    localChildIndex,
                    false,
                    entityType,
                    texture,
                    depth + 1,
                    worldTransform,
                    emitted,
                    childrenByParent,
                    aliasByPart
            );

            // Only the child's ChimerifyPart is attached here, keyed by its segment. The child
            // node's own transform, bounds and metadata are not stored by this method.
            if (childNode != null && childNode.part() != null) {
                part.children.put(childSegment, childNode.part());
            }
            localChildIndex++;
        }

        // The metadata is a snapshot of the identity fields set at the top, built after the
        // children loop.
        ExtractionContext.ExtractionMetadata metadata = new ExtractionContext.ExtractionMetadata(
                part.getSourcePath(),
                part.getParentSourcePath(),
                part.getOriginalName(),
                part.getRawChildKey(),
                part.getChildIndex(),
                part.isStructuralPath(),
                part.isSyntheticNode(),
                part.isSyntheticEdge()
        );

        return new ExtractionContext.ExtractedNode(part, worldTransform, localBounds, worldBounds, metadata);
    }

    private static Map<Object, String> collectModelFieldAliases(Object model, Set<Object> partSet) {
        // Map each part to the name of the model field that references it, when available.
        Map<Object, String> aliases = new IdentityHashMap<>();
        if (model == null || partSet == null || partSet.isEmpty()) {
            return aliases;
        }

        // getAllInstanceFields lists subclass fields before superclass ones. With putIfAbsent, the
        // first field reached names the part.
        for (Field field : getAllInstanceFields(model.getClass())) {
            if (field == null) {
                continue;
            }
            String fieldName = field.getName();
            // Fields starting with this$ are skipped, so an enclosing-instance reference never
            // becomes an alias.
            if (fieldName == null || fieldName.isBlank() || fieldName.startsWith("this$")) {
                continue;
            }

            Object value = getFieldValue(model, field);
            if (value == null) {
                continue;
            }

            if (partSet.contains(value)) {
                aliases.putIfAbsent(value, fieldName);
                continue;
            }

            // Every part inside an Iterable or array field gets that field's name, so several
            // parts can share one alias. A Map is not Iterable here, so its values receive none.
            if (value instanceof Iterable<?> iterable) {
                for (Object element : iterable) {
                    if (partSet.contains(element)) {
                        aliases.putIfAbsent(element, fieldName);
                    }
                }
                continue;
            }

            if (value.getClass().isArray()) {
                int len = Array.getLength(value);
                for (int i = 0; i < len; i++) {
                    Object element = Array.get(value, i);
                    if (partSet.contains(element)) {
                        aliases.putIfAbsent(element, fieldName);
                    }
                }
            }
        }

        return aliases;
    }

    private static Map<Object, Object> collectParentLinks(List<Object> parts, Set<Object> partSet) {
        // Capture parent edges exposed through getParent() or child containers that point to
        // another part. Part-like children found in containers join the collected parts.
        Map<Object, Object> parentByPart = new IdentityHashMap<>();
        if (parts == null || parts.isEmpty()) {
            return parentByPart;
        }

        // An index loop is used because addChildLinks appends to parts during the loop. A for-each
        // iterator would fail on that change, while the index loop also visits the appended
        // children, reaching descendants transitively.
        for (int partIndex = 0; partIndex < parts.size(); partIndex++) {
            Object part = parts.get(partIndex);
            if (part == null) {
                continue;
            }
            // Container links use putIfAbsent, but a getParent() result below uses put. When both
            // exist, the getParent() link wins whichever part is processed first.
            addChildLinks(part, parts, partSet, parentByPart);
            Object parent = invokeNoArg(part, "getParent");
            // A parent outside the known part set, or a part that is its own parent, is not
            // recorded.
            if (parent == null || !partSet.contains(parent) || parent == part) {
                continue;
            }
            parentByPart.put(part, parent);
        }

        return parentByPart;
    }

    /**
     * Collects children from children(), getChildren() and any field whose name and type look like
     * a child container, then registers each new child as a part. Its parent is recorded unless a
     * link already exists.
     */
    private static void addChildLinks(Object part, List<Object> parts, Set<Object> partSet, Map<Object, Object> parentByPart) {
        List<Object> containers = new ArrayList<>();
        // Absent methods give null here, and addFromContainer ignores null, so missing accessors
        // are harmless.
        containers.add(invokeNoArg(part, "children"));
        containers.add(invokeNoArg(part, "getChildren"));
        for (Field field : getAllInstanceFields(part.getClass())) {
            if (isChildrenContainerField(field.getName().toLowerCase(Locale.ROOT), field.getType())) {
                containers.add(getFieldValue(part, field));
            }
        }
        List<Object> children = new ArrayList<>();
        // The seen map is local to this call. It removes duplicates across this part's containers
        // only, while partSet handles duplicates across parts.
        Map<Object, Boolean> seen = new IdentityHashMap<>();
        for (Object container : containers) {
            // For a Map container only the values are considered, and the keys are ignored.
            addFromContainer(container instanceof Map<?, ?> map ? map.values() : container, children, seen);
        }
        for (Object child : children) {
            if (child == part) {
                continue;
            }
            if (partSet.add(child)) {
                parts.add(child);
            }
            parentByPart.putIfAbsent(child, part);
        }
    }

    /**
     * IdentityHashMap iteration order is unspecified, so sibling order in these lists is too,
     * which affects child indexes and _2 suffixes between runs.
     */
    private static Map<Object, List<Object>> buildChildrenIndex(Map<Object, Object> parentByPart) {
        // Materialize child lists for recursive graph emission.
        Map<Object, List<Object>> childrenByParent = new IdentityHashMap<>();
        if (parentByPart == null || parentByPart.isEmpty()) {
            return childrenByParent;
        }

        for (Map.Entry<Object, Object> entry : parentByPart.entrySet()) {
            Object child = entry.getKey();
            Object parent = entry.getValue();
            if (child == null || parent == null || child == parent) {
                continue;
            }

            childrenByParent
                    .computeIfAbsent(parent, ignored -> new ArrayList<>())
                    .add(child);
        }

        return childrenByParent;
    }

    /**
     * Reads cubes only from a cubeList or cubes field, not through getters, and only when the
     * value is Iterable. Each valid cube is appended to out.cubes.
     */
    private static void addCubes(ChimerifyPart out, Object partObject) {
        if (out == null || partObject == null) {
            return;
        }
        Object rawCubeList = readField(partObject, "cubeList", "cubes");
        if (!(rawCubeList instanceof Iterable<?> iterable)) {
            return;
        }

        // Normalize heterogeneous cube payloads into a single bounds contract.
        for (Object cube : iterable) {
            if (cube == null) {
                continue;
            }

            // NaN is the default, so any coordinate that cannot be read makes the cube fail the
            // finiteness check and be skipped.
            float x1 = readFloat(cube, Float.NaN, "posX1", "minX", "x1");
            float y1 = readFloat(cube, Float.NaN, "posY1", "minY", "y1");
            float z1 = readFloat(cube, Float.NaN, "posZ1", "minZ", "z1");
            float x2 = readFloat(cube, Float.NaN, "posX2", "maxX", "x2");
            float y2 = readFloat(cube, Float.NaN, "posY2", "maxY", "y2");
            float z2 = readFloat(cube, Float.NaN, "posZ2", "maxZ", "z2");

            if (!Float.isFinite(x1)
                    || !Float.isFinite(y1)
                    || !Float.isFinite(z1)
                    || !Float.isFinite(x2)
                    || !Float.isFinite(y2)
                    || !Float.isFinite(z2)) {
                continue;
            }

            // Sorting the corners accepts reversed input. With x1 = 3 and x2 = -1 the cube starts
            // at -1 with size 4.
            float minX = Math.min(x1, x2);
            float minY = Math.min(y1, y2);
            float minZ = Math.min(z1, z2);

            float maxX = Math.max(x1, x2);
            float maxY = Math.max(y1, y2);
            float maxZ = Math.max(z1, z2);

            // Each size is floored at 0.05, so coincident corners such as x1 = x2 = 2 still give a
            // thin, non-empty cube.
            float sizeX = Math.max(0.05f, maxX - minX);
            float sizeY = Math.max(0.05f, maxY - minY);
            float sizeZ = Math.max(0.05f, maxZ - minZ);

            float[] uv = resolveCubeUv(cube);
            ChimerifyPart.CubeDefinition def = new ChimerifyPart.CubeDefinition(
                    minX,
                    minY,
                    minZ,
                    sizeX,
                    sizeY,
                    sizeZ,
                    uv[0],
                    uv[1]
            );
            out.cubes.add(def);
        }
    }

    private static float[] resolveCubeUv(Object cube) {
        if (cube == null) {
            return new float[]{0.0f, 0.0f};
        }

        // Prefer explicit texU/texV fields when available.
        float directU = readFloat(cube, Float.NaN, "texU", "u", "textureU");
        float directV = readFloat(cube, Float.NaN, "texV", "v", "textureV");
        // U and V must both be finite, or both fall back to 0, so a half-readable pair is never
        // mixed with a default.
        if (Float.isFinite(directU) && Float.isFinite(directV)) {
            return new float[]{directU, directV};
        }

        return new float[]{0.0f, 0.0f};
    }

    private static Matrix4f composeWorldTransform(Matrix4f parentWorld, ChimerifyPart part) {
        // Parent world transform, then this part's pivot/rotation, then any non-unit scale.
        Matrix4f out = new Matrix4f(parentWorld != null ? parentWorld : new Matrix4f());
        if (part == null) {
            return out;
        }

        RigTransforms.applyPartTransform(
                out,
                part.basePivotX,
                part.basePivotY,
                part.basePivotZ,
                part.baseRotX,
                part.baseRotY,
                part.baseRotZ
        );

        // Scaling is skipped when all three factors are exactly 1, leaving the matrix as the pivot
        // and rotation step produced it.
        if (part.scaleX != 1.0f || part.scaleY != 1.0f || part.scaleZ != 1.0f) {
            out.scale(part.scaleX, part.scaleY, part.scaleZ);
        }

        return out;
    }

    private static List<Object> collectAllParts(Object model) {
        // Start from high-level model APIs before falling back to reflective field reads.
        List<Object> out = new ArrayList<>();
        Map<Object, Boolean> seen = new IdentityHashMap<>();

        // root() and getAllParts() results are merged, and the shared seen map drops objects
        // returned by both.
        Object fromRoot = invokeNoArg(model, "root");
        addIfUniquePartLike(fromRoot, out, seen);

        Object allParts = invokeNoArg(model, "getAllParts");
        addFromContainer(allParts, out, seen);

        // The parts fields are read only when neither method produced a part-like object.
        if (out.isEmpty()) {
            Object partsField = readField(model, "parts", "modelParts", "allParts");
            addFromContainer(partsField, out, seen);
        }

        return out;
    }

    /**
     * Accepts an Iterable, an Iterator, which this call consumes, or an array, and adds each
     * element. Any other non-null value is treated as a single candidate.
     */
    private static void addFromContainer(Object value, List<Object> out, Map<Object, Boolean> seen) {
        if (value == null) {
            return;
        }

        if (value instanceof Iterable<?> iterable) {
            for (Object element : iterable) {
                addIfUniquePartLike(element, out, seen);
            }
            return;
        }

        if (value instanceof Iterator<?> iterator) {
            while (iterator.hasNext()) {
                addIfUniquePartLike(iterator.next(), out, seen);
            }
            return;
        }

        if (value.getClass().isArray()) {
            int len = Array.getLength(value);
            for (int i = 0; i < len; i++) {
                addIfUniquePartLike(Array.get(value, i), out, seen);
            }
            return;
        }

        addIfUniquePartLike(value, out, seen);
    }

    private static void addIfUniquePartLike(Object candidate, List<Object> out, Map<Object, Boolean> seen) {
        if (candidate == null) {
            return;
        }

        Class<?> type = candidate.getClass();
        String pkg = type.getPackageName();
        // Types from java.* packages, such as collections, strings and boxed numbers, are never
        // treated as parts.
        if (pkg != null && pkg.startsWith("java.")) {
            return;
        }

        // The candidate is marked as seen before the part-like test, so a rejected object is not
        // examined again with the same seen map.
        if (seen.put(candidate, Boolean.TRUE) != null) {
            return;
        }

        if (!looksLikeModelPartNode(candidate)) {
            return;
        }

        out.add(candidate);
    }

    /**
     * A type qualifies at once if its class chain declares a getParent, children or getChildren
     * method with no parameters. The method is not called at this point.
     */
    private static boolean looksLikeModelPartNode(Object candidate) {
        if (candidate == null) {
            return false;
        }

        Class<?> type = candidate.getClass();
        if (findNoArgMethod(type, "getParent") != null
                || findNoArgMethod(type, "children") != null
                || findNoArgMethod(type, "getChildren") != null) {
            return true;
        }

        // Heuristic fallback for opaque wrappers exposing part-like numeric fields and child containers.
        int transformSignalCount = 0;
        boolean hasChildContainerSignal = false;

        for (Field field : getAllInstanceFields(type)) {
            if (field == null) {
                continue;
            }

            String name = field.getName() != null ? field.getName().toLowerCase(Locale.ROOT) : "";
            Class<?> fieldType = field.getType();

            if (isTransformLikeField(name, fieldType)) {
                transformSignalCount++;
            }

            if (isChildrenContainerField(name, fieldType)) {
                hasChildContainerSignal = true;
            }
        }

        // The heuristic needs at least three transform-like numeric fields plus one child
        // container field. Float fields x, y, z with a List field children qualify, while only x
        // and y do not.
        return hasChildContainerSignal && transformSignalCount >= 3;
    }

    /**
     * The caller passes a lowercased name, so xRot arrives as xrot and matches the rot substring.
     * The substrings also match longer names such as rotation or position.
     */
    private static boolean isTransformLikeField(String fieldName, Class<?> fieldType) {
        if (fieldName == null || fieldName.isBlank() || fieldType == null || !isNumericType(fieldType)) {
            return false;
        }

        return fieldName.equals("x")
                || fieldName.equals("y")
                || fieldName.equals("z")
                || fieldName.contains("pivot")
                || fieldName.contains("rot")
                || fieldName.contains("scale")
                || fieldName.contains("pos");
    }

    private static boolean isChildrenContainerField(String fieldName, Class<?> fieldType) {
        if (fieldName == null || fieldName.isBlank() || fieldType == null) {
            return false;
        }

        boolean containerType = fieldType.isArray()
                || Iterable.class.isAssignableFrom(fieldType)
                || Map.class.isAssignableFrom(fieldType);
        if (!containerType) {
            return false;
        }

        // The caller passes lowercased names, so fields like childList, parts or boneMap qualify
        // when their type is an array, Iterable or Map.
        return fieldName.contains("child")
                || fieldName.contains("children")
                || fieldName.contains("part")
                || fieldName.contains("bone");
    }

    private static boolean isNumericType(Class<?> type) {
        if (type == null) {
            return false;
        }
        // Only primitive numeric types and Number subclasses count, so char and boolean fields
        // never signal a transform.
        return type == byte.class
                || type == short.class
                || type == int.class
                || type == long.class
                || type == float.class
                || type == double.class
                || Number.class.isAssignableFrom(type);
    }

    /**
     * Naming priority runs from non-blank string fields, to getName(), then getBoxName(), then the
     * model-field alias, then the caller's fallback. Aliases starting with field_ are passed over.
     */
    private static String resolvePartName(Object partObject, String preferredAlias, String fallback) {
        String value = readString(partObject, "boxName", "name", "partName", "id");
        if (!value.isEmpty()) {
            return value;
        }

        Object methodValue = invokeNoArg(partObject, "getName");
        if (methodValue instanceof String name && !name.isBlank()) {
            return name;
        }

        methodValue = invokeNoArg(partObject, "getBoxName");
        if (methodValue instanceof String boxName && !boxName.isBlank()) {
            return boxName;
        }

        if (preferredAlias != null && !preferredAlias.isBlank() && !preferredAlias.startsWith("field_")) {
            return preferredAlias;
        }

        return fallback;
    }

    /**
     * Collisions get numeric suffixes starting at 2. Two roots both named body become
     * synthetic/body and synthetic/body_2.
     */
    private static String buildRootPath(String originalName, int rootIndex, Set<String> existingKeys) {
        String baseSegment = ExtractionRootCollector.sanitizePathSegment(originalName);
        if (baseSegment == null || baseSegment.isBlank()) {
            baseSegment = "root_" + Math.max(0, rootIndex);
        }

        String path = "synthetic/" + baseSegment;
        if (existingKeys == null || !existingKeys.contains(path)) {
            return path;
        }

        int suffix = 2;
        while (existingKeys.contains(path + "_" + suffix)) {
            suffix++;
        }
        return path + "_" + suffix;
    }

    private static String buildChildSegment(String originalName, int depth, int index, Set<String> usedSegments) {
        String segment = ExtractionRootCollector.sanitizePathSegment(originalName);
        boolean fallback = segment == null || segment.isBlank();
        if (fallback) {
            // When the name sanitises to blank, depth 2 and index 0 give the segment d2_i0.
            segment = "d" + Math.max(0, depth) + "_i" + Math.max(0, index);
        }

        // Without a set of used segments, no uniqueness check is made and the raw segment is
        // returned.
        if (usedSegments == null) {
            return segment;
        }

        if (!usedSegments.contains(segment)) {
            usedSegments.add(segment);
            return segment;
        }

        // Suffixes start at 2, and the chosen name is recorded so a third arm becomes arm_3 after
        // arm and arm_2.
        int suffix = 2;
        while (usedSegments.contains(segment + "_" + suffix)) {
            suffix++;
        }
        String unique = segment + "_" + suffix;
        usedSegments.add(unique);
        return unique;
    }

    private static float readFloat(Object target, float fallback, String... fieldNames) {
        if (target == null || fieldNames == null) {
            return fallback;
        }

        // For each name the field is tried first, then a getter formed by capitalising it, so xRot
        // also tries getXRot(). A field holding a non-number falls through to the getter.
        for (String fieldName : fieldNames) {
            Object value = readField(target, fieldName);
            if (value instanceof Number number) {
                return number.floatValue();
            }

            if (fieldName != null && !fieldName.isEmpty()) {
                Object getter = invokeNoArg(target, "get" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1));
                if (getter instanceof Number numberGetter) {
                    return numberGetter.floatValue();
                }
            }
        }

        return fallback;
    }

    private static String readString(Object target, String... fieldNames) {
        if (target == null || fieldNames == null) {
            return "";
        }

        // Only fields are read here, and getters are not tried. A blank string counts as missing,
        // so the next name is tried.
        for (String fieldName : fieldNames) {
            Object value = readField(target, fieldName);
            if (value instanceof String stringValue && !stringValue.isBlank()) {
                return stringValue;
            }
        }

        return "";
    }

    private static Object readField(Object target, String... fieldNames) {
        if (target == null || fieldNames == null) {
            return null;
        }

        // The search ends at the first name that resolves to a declared field, even when that
        // field holds null. Later names are then not tried.
        for (String fieldName : fieldNames) {
            if (fieldName == null || fieldName.isEmpty()) {
                continue;
            }

            Field field = findField(target.getClass(), fieldName);
            if (field == null) {
                continue;
            }

            try {
                field.setAccessible(true);
                // A blocked read skips to the next name instead of failing the extraction.
                return field.get(target);
            } catch (IllegalAccessException ignored) {
                // Blocked reflective access is non-fatal for fallback traversal.
            }
        }

        return null;
    }

    private static Object getFieldValue(Object target, Field field) {
        if (target == null || field == null) {
            return null;
        }
        try {
            field.setAccessible(true);
            return field.get(target);
        } catch (IllegalAccessException ignored) {
            return null;
        }
    }

    /**
     * Walks up the superclass chain, so a subclass field shadows one of the same name higher up.
     * Object itself and interfaces are not searched.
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

    private static Object invokeNoArg(Object target, String methodName) {
        if (target == null || methodName == null || methodName.isEmpty()) {
            return null;
        }

        Method method = findNoArgMethod(target.getClass(), methodName);
        if (method == null) {
            return null;
        }

        try {
            method.setAccessible(true);
            // Any exception from invoke, including one thrown inside the target method, turns into
            // null, just like an absent method.
            return method.invoke(target);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Declared methods of any visibility and return type are matched on the class chain only, and
     * the first no-argument match from the most derived class wins.
     */
    private static Method findNoArgMethod(Class<?> type, String methodName) {
        Class<?> cursor = type;
        while (cursor != null && cursor != Object.class) {
            for (Method method : cursor.getDeclaredMethods()) {
                if (!method.getName().equals(methodName)) {
                    continue;
                }
                if (method.getParameterCount() != 0) {
                    continue;
                }
                return method;
            }
            cursor = cursor.getSuperclass();
        }
        return null;
    }

    /**
     * Fields come back subclass first, which gives the order that decides alias precedence in
     * collectModelFieldAliases.
     */
    private static List<Field> getAllInstanceFields(Class<?> type) {
        if (type == null) {
            return List.of();
        }

        List<Field> fields = new ArrayList<>();
        Class<?> cursor = type;
        while (cursor != null && cursor != Object.class) {
            for (Field field : cursor.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    fields.add(field);
                }
            }
            cursor = cursor.getSuperclass();
        }
        return fields;
    }

    private static String deriveLastSegment(String path) {
        if (path == null || path.isEmpty()) {
            return "";
        }

        // Backslashes are treated as separators, so synthetic/body/arm gives arm. A path ending in
        // a slash returns the whole normalised path.
        String normalized = path.replace('\\', '/');
        int slash = normalized.lastIndexOf('/');
        if (slash >= 0 && slash < normalized.length() - 1) {
            return normalized.substring(slash + 1);
        }
        return normalized;
    }

}
