/*
 * Reads a Citadel-style entity model through reflection alone. It finds the model's parts, links
 * them into parent and child trees, and turns each tree into ExtractedPartNode objects with pivot,
 * rotation, scale, cubes and texture rectangles. collectAllParts is the shared starting point:
 * evaluateSupport counts and scores the parts it finds, extractGraph builds the graph from them,
 * and captureModelState and restoreModelState save and write back each part's pose and visibility
 * fields, keyed by object identity. Each lookup tries a list of field names, and for floats also
 * getters, walking up the superclasses. The reflection errors these helpers catch become null or a
 * fallback value, so a model that matches none of the names gives an empty result.
 */
package net.beldavel.chimerify.core.framework.citadel;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.beldavel.chimerify.api.integration.ExtractedPartCube;
import net.beldavel.chimerify.api.integration.ExtractedPartGraph;
import net.beldavel.chimerify.api.integration.ExtractedPartNode;
import net.beldavel.chimerify.api.integration.ExtractionBackendRequest;
import net.beldavel.chimerify.api.integration.ModelExtractionBackend;
import net.beldavel.chimerify.api.integration.PartTransform;

/**
 * Runtime extraction backend for Citadel-style {@code AdvancedEntityModel}
 * hierarchies, working entirely through reflection.
 *
 * <p>Nothing here is tied to one mod: each addon whose mobs use Citadel models subclasses this
 * with its own backend id, and the graphs it returns carry that id.</p>
 */
public class ReflectiveCitadelBackend implements ModelExtractionBackend {
    /**
     * Returned by backendId() and stored on every graph that extractGraph returns, so each
     * subclass's graphs carry its own id.
     */
    private final String backendId;

    /**
     * The id is stored as given and reported unchanged.
     */
    public ReflectiveCitadelBackend(String backendId) {
        this.backendId = backendId;
    }

    @Override
    public String backendId() {
        return backendId;
    }

    /**
     * Runs the full evaluation, including a complete walk of the model's parts, and keeps only the
     * yes or no answer.
     */
    @Override
    public boolean supportsModel(Object model) {
        return evaluateSupport(model).supported();
    }

    /**
     * Checked case by case, the result is supported exactly when relaxedStructuralMatch holds,
     * because each later rejection tests one of its terms. advancedModelMatch only decides whether
     * the first rejection text can appear and which accepted= label is used. Every counter goes
     * into the reason string, so any rejection can be read from the text alone.
     */
    @Override
    public SupportEvaluation evaluateSupport(Object model) {
        if (model == null) {
            return SupportEvaluation.unsupported("model is null");
        }
        Class<?> modelClass = model.getClass();

        // inheritsFrom compares class names up the superclass chain, so no Citadel class has to be
        // loaded. The name-based check accepts a class whose own name mentions citadel or
        // advancedentitymodel and that declares a no-arg getAllParts.
        boolean advancedModelMatch = inheritsFrom(modelClass, "com.github.alexthe666.citadel.client.model.AdvancedEntityModel")
                || looksLikeCitadelModelHierarchy(modelClass);

        // This only checks that the method exists somewhere in the hierarchy. It is not called
        // here.
        Method getAllPartsMethod = findNoArgMethod(modelClass, "getAllParts");
        boolean getAllPartsValidated = getAllPartsMethod != null;

        // The parts come from root(), getAllParts(), known part fields and every instance field. A
        // non-empty list therefore does not show that getAllParts itself returned anything.
        List<Object> parts = collectAllParts(model);
        getAllPartsValidated = getAllPartsValidated && !parts.isEmpty();

        // A part that inherits from AdvancedModelBox also passes looksLikeCitadelPart, so
        // advancedBoxParts can never exceed compatibleParts.
        int compatibleParts = 0;
        int advancedBoxParts = 0;
        for (Object part : parts) {
            if (part == null) {
                continue;
            }
            if (looksLikeCitadelPart(part)) {
                compatibleParts++;
            }
            if (inheritsFrom(part.getClass(), "com.github.alexthe666.citadel.client.model.AdvancedModelBox")) {
                advancedBoxParts++;
            }
        }

        // Parts are compared by reference, not by equals, so two distinct parts that compare equal
        // are both kept.
        Set<Object> uniqueParts = Collections.newSetFromMap(new IdentityHashMap<>());
        uniqueParts.addAll(parts);
        // A part with no entry in this child-to-parent map is a root.
        Map<Object, Object> parentByPart = collectParentLinks(parts, uniqueParts);

        List<Object> roots = new ArrayList<>();
        for (Object part : parts) {
            if (part == null) {
                continue;
            }
            if (!parentByPart.containsKey(part)) {
                roots.add(part);
            }
        }

        int compatibleRoots = 0;
        for (Object root : roots) {
            if (looksLikeCitadelPart(root)) {
                compatibleRoots++;
            }
        }

        // Maps each part to the name of the model field that holds it. It is only a naming
        // fallback inside resolvePartName.
        Map<Object, String> aliasByPart = collectModelFieldAliases(model, uniqueParts);
        // buildRootPath always returns "citadel/" followed by a name or a root_N fallback, so it
        // is never blank. traversalPaths therefore ends equal to the number of non-null roots.
        int traversalPaths = 0;
        int rootIndex = 0;
        for (Object root : roots) {
            if (root == null) {
                rootIndex++;
                continue;
            }
            // The fallback "root_" + rootIndex keeps each root's position in the list, because
            // rootIndex advances on every pass, including skipped ones.
            String preferredOriginalName = resolvePartName(root, aliasByPart.get(root), "root_" + rootIndex);
            String stablePath = buildRootPath(preferredOriginalName, rootIndex, List.of());
            if (stablePath != null && !stablePath.isBlank()) {
                traversalPaths++;
            }
            rootIndex++;
        }

        // Diagnostic text such as "compatibleRoots=1/2" gives the count that passed and the total
        // checked.
        String baseReason = "advancedModelMatch=" + advancedModelMatch
                + "; getAllPartsValidated=" + getAllPartsValidated
                + "; compatibleRoots=" + compatibleRoots + "/" + roots.size()
                + "; traversalPaths=" + traversalPaths
                + "; compatibleParts=" + compatibleParts + "/" + parts.size()
                + "; advancedModelBoxParts=" + advancedBoxParts;

        // This requires every structural check, so a model can pass without the
        // AdvancedEntityModel class as long as its parts have the Citadel shape.
        boolean relaxedStructuralMatch = getAllPartsValidated
                && compatibleParts > 0
                && advancedBoxParts > 0
                && compatibleRoots > 0
                && traversalPaths > 0;
        // The checks run in a fixed order, so the first failing condition names the rejection.
        // Later conditions are still listed among the counters.
        if (!advancedModelMatch && !relaxedStructuralMatch) {
            return SupportEvaluation.unsupported(baseReason + "; rejected=model hierarchy is not Citadel-compatible and structural signature is absent");
        }
        if (!getAllPartsValidated) {
            return SupportEvaluation.unsupported(baseReason + "; rejected=getAllParts() contract is missing or returned no parts");
        }
        if (compatibleParts == 0 || advancedBoxParts == 0) {
            return SupportEvaluation.unsupported(baseReason + "; rejected=getAllParts() did not yield compatible Citadel parts");
        }
        if (compatibleRoots == 0) {
            return SupportEvaluation.unsupported(baseReason + "; rejected=no compatible structural roots");
        }
        if (traversalPaths == 0) {
            return SupportEvaluation.unsupported(baseReason + "; rejected=traversal path generation is empty");
        }
        return SupportEvaluation.supported(baseReason + (advancedModelMatch ? "; accepted=advanced_hierarchy" : "; accepted=structural_signature"));
    }

    /**
     * Saves the pivot, rotation, scale and visibility fields of every collected non-null part. It
     * returns empty when the model is null or no part is found. The snapshot holds the live part
     * objects themselves as keys.
     */
    @Override
    public Optional<Object> captureModelState(Object model) {
        if (model == null) {
            return Optional.empty();
        }
        List<Object> parts = collectAllParts(model);
        if (parts.isEmpty()) {
            return Optional.empty();
        }
        Map<Object, CitadelPartStateSnapshot> snapshots = new IdentityHashMap<>();
        for (Object part : parts) {
            if (part == null) {
                continue;
            }
            // Parts that have none of the named fields still get an entry, with all components
            // null, so restoring them writes nothing.
            snapshots.put(part, capturePartState(part));
        }
        if (snapshots.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new CitadelBackendSnapshot(snapshots));
    }

    /**
     * The model argument is not used. Each entry is written back into the part object it was
     * captured from, and a snapshot of any other type is ignored without error.
     */
    @Override
    public void restoreModelState(Object model, Object snapshot) {
        if (!(snapshot instanceof CitadelBackendSnapshot backendSnapshot)) {
            return;
        }
        // Entries whose stored value is null are skipped, so one empty entry does not stop the
        // others from being restored.
        for (Map.Entry<Object, CitadelPartStateSnapshot> entry : backendSnapshot.snapshots().entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            restorePartState(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public int priority() {
        return 700;
    }

    @Override
    public String describe() {
        return "CitadelFramework";
    }

    /**
     * Builds the graph in stages: collect the parts, index them by identity, name them from model
     * fields, link parents, invert the links into sorted child lists, pick the roots and recurse.
     * All roots share one emitted set, so a part reachable from two roots is output only under the
     * first root to reach it.
     */
    @Override
    public Optional<ExtractedPartGraph> extractGraph(ExtractionBackendRequest request) {
        if (request == null || request.model() == null) {
            return Optional.empty();
        }
        Object runtimeModel = request.model();
        List<Object> parts = collectAllParts(runtimeModel);
        if (parts.isEmpty()) {
            return Optional.empty();
        }

        // The identity set backs the contains checks in the alias and parent scans, so only
        // objects found by collectAllParts can become parents, children or aliases.
        Set<Object> uniqueParts = Collections.newSetFromMap(new IdentityHashMap<>());
        uniqueParts.addAll(parts);

        Map<Object, String> aliasByPart = collectModelFieldAliases(runtimeModel, uniqueParts);
        Map<Object, Object> parentByPart = collectParentLinks(parts, uniqueParts);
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
        // If every part has a parent, as in a loop of links, no root exists. Every part is then
        // tried as a root, and the emitted set keeps each one from being output twice.
        if (roots.isEmpty()) {
            roots.addAll(parts);
        }

        // Sorting by the sanitized root path makes the output order independent of discovery
        // order. Index 0 and an empty list make the key depend on the name alone. List.sort is
        // stable, so roots with equal names keep their discovery order.
        roots.sort(Comparator.comparing(part ->
                buildRootPath(resolvePartName(part, aliasByPart.get(part), "root"), 0, List.of())));

        Set<Object> emitted = Collections.newSetFromMap(new IdentityHashMap<>());
        List<ExtractedPartNode> rootNodes = new ArrayList<>();
        int rootIndex = 0;
        for (Object root : roots) {
            // A root already output as a descendant of an earlier root is skipped. It still
            // advances rootIndex.
            if (root == null || emitted.contains(root)) {
                rootIndex++;
                continue;
            }
            String preferredName = resolvePartName(root, aliasByPart.get(root), "root_" + rootIndex);
            // Passing the roots built so far gives duplicate names a suffix. Two roots named
            // "Body" become citadel/body and citadel/body_2.
            String stablePath = buildRootPath(preferredName, rootIndex, rootNodes);
            // Roots get an empty parent path, their name as both original name and initial key,
            // structuralPath true and depth 0.
            ExtractedPartNode rootNode = buildRecursive(
                    root,
                    stablePath,
                    "",
                    preferredName,
                    preferredName,
                    rootIndex,
                    true,
                    0,
                    emitted,
                    childrenByParent,
                    aliasByPart
            );
            // A null result means the root was too deep, had a blank path or was already emitted,
            // and it is dropped without taking its index back.
            if (rootNode != null) {
                rootNodes.add(rootNode);
            }
            rootIndex++;
        }

        // Returns empty rather than an empty graph when no root produced a node.
        if (rootNodes.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new ExtractedPartGraph(backendId, "CitadelFramework", rootNodes));
    }

    /**
     * Turns one part and, depth first, its unemitted children into a node tree. The emitted set is
     * shared across the whole extraction. Children are visited in sorted name order with
     * per-parent unique path segments, so the same model gives the same paths on every run.
     */
    private ExtractedPartNode buildRecursive(
            Object partObject,
            String stablePath,
            String parentPath,
            String originalName,
            String initialKey,
            int childIndex,
            boolean structuralPath,
            int depth,
            Set<Object> emitted,
            Map<Object, List<Object>> childrenByParent,
            Map<Object, String> aliasByPart
    ) {
        // Depth 0 is the root, so at most 13 levels are built. This check runs before the emitted
        // mark, so a part cut off here is not recorded as emitted.
        if (partObject == null || stablePath == null || stablePath.isBlank() || depth > 12) {
            return null;
        }
        // Set.add returns false for a part already output, which stops both loops of links and
        // children shared by two parents.
        if (!emitted.add(partObject)) {
            return null;
        }

        // For each component the names are tried in order, field first and then the matching
        // getter, and the first Number found wins. For example, rotationPointX is tried, then
        // getRotationPointX(), then pivotX and getPivotX(). Pivot and rotation default to 0 and
        // scale to 1.
        PartTransform transform = new PartTransform(
                readFloat(partObject, 0.0f, "rotationPointX", "pivotX", "x", "posX", "defaultPositionX"),
                readFloat(partObject, 0.0f, "rotationPointY", "pivotY", "y", "posY", "defaultPositionY"),
                readFloat(partObject, 0.0f, "rotationPointZ", "pivotZ", "z", "posZ", "defaultPositionZ"),
                readFloat(partObject, 0.0f, "rotateAngleX", "xRot", "rotationX", "defaultRotationX"),
                readFloat(partObject, 0.0f, "rotateAngleY", "yRot", "rotationY", "defaultRotationY"),
                readFloat(partObject, 0.0f, "rotateAngleZ", "zRot", "rotationZ", "defaultRotationZ"),
                readFloat(partObject, 1.0f, "scaleX", "xScale"),
                readFloat(partObject, 1.0f, "scaleY", "yScale"),
                readFloat(partObject, 1.0f, "scaleZ", "zScale")
        );

        // readCubes always returns a new modifiable list, so the placeholder cube below can be
        // added to it.
        List<ExtractedPartCube> cubes = readCubes(partObject);
        // A copy is sorted so the shared child index is left alone. This sort uses the field-alias
        // names, which buildChildrenIndex did not have, so it can change the sibling order.
        List<Object> structuralChildren = new ArrayList<>(childrenByParent.getOrDefault(partObject, List.of()));
        structuralChildren.sort(Comparator.comparing(child ->
                sanitizePathSegment(resolvePartName(child, aliasByPart.get(child), "part"))));

        // A leaf with no cubes gets a placeholder cube so it stays visible. With boxWidth 4,
        // boxHeight 2 and boxDepth 3, size is 4 and the cube spans -2..2. If all three are missing
        // or zero, size is 0.35, which passes the <= test and becomes 6, spanning -3..3.
        if (cubes.isEmpty() && structuralChildren.isEmpty()) {
            float width = readFloat(partObject, 0.0f, "boxWidth", "width", "sizeX");
            float height = readFloat(partObject, 0.0f, "boxHeight", "height", "sizeY");
            float depthSize = readFloat(partObject, 0.0f, "boxDepth", "depth", "sizeZ");
            float size = Math.max(0.35f, Math.max(width, Math.max(height, depthSize)));
            if (size <= 0.35f) {
                size = 6.0f;
            }
            float half = size * 0.5f;
            // The placeholder is centred on the part's local origin, with texture offset 0,0 and
            // no per-face UVs.
            cubes.add(new ExtractedPartCube(
                    -half, -half, -half,
                    size, size, size,
                    0.0f, 0.0f,
                    null
            ));
        }

        List<ExtractedPartNode> children = new ArrayList<>();
        // Segments only need to be unique among siblings. Full paths stay unique because each one
        // starts with its parent's unique path.
        Set<String> usedChildSegments = new HashSet<>();
        int localIndex = 0;
        for (Object child : structuralChildren) {
            // A child already emitted elsewhere is skipped, but localIndex still advances, so each
            // child's index is its position in the sorted sibling list.
            if (child == null || emitted.contains(child)) {
                localIndex++;
                continue;
            }
            String childName = resolvePartName(child, aliasByPart.get(child), "part_" + localIndex);
            // Two siblings both named "Leg" get the segments leg and leg_2, which gives paths such
            // as citadel/body/leg and citadel/body/leg_2.
            String childSegment = buildChildSegment(childName, depth + 1, localIndex, usedChildSegments);
            String childPath = stablePath + "/" + childSegment;
            ExtractedPartNode childNode = buildRecursive(
                    child,
                    childPath,
                    stablePath,
                    childName,
                    childName,
                    localIndex,
                    false,
                    depth + 1,
                    emitted,
                    childrenByParent,
                    aliasByPart
            );
            if (childNode != null) {
                children.add(childNode);
            }
            localIndex++;
        }

        // Null names fall back to empty text or the path, so the node never holds a null string.
        return new ExtractedPartNode(
                stablePath,
                parentPath != null ? parentPath : "",
                originalName != null ? originalName : stablePath,
                initialKey != null ? initialKey : "",
                childIndex,
                structuralPath,
                true,
                false,
                transform,
                cubes,
                children
        );
    }

    /**
     * Reads the two corner points of each raw cube under several naming schemes. A cube is skipped
     * if any of its six coordinates is missing or not finite. A missing field, a non-Iterable
     * value or an array gives an empty list.
     */
    private static List<ExtractedPartCube> readCubes(Object partObject) {
        List<ExtractedPartCube> cubes = new ArrayList<>();
        Object rawCubes = readField(partObject, "cubeList", "cubes");
        if (!(rawCubes instanceof Iterable<?> rawIterable)) {
            return cubes;
        }
        for (Object rawCube : rawIterable) {
            if (rawCube == null) {
                continue;
            }
            float x1 = readFloat(rawCube, Float.NaN, "posX1", "minX", "x1");
            float y1 = readFloat(rawCube, Float.NaN, "posY1", "minY", "y1");
            float z1 = readFloat(rawCube, Float.NaN, "posZ1", "minZ", "z1");
            float x2 = readFloat(rawCube, Float.NaN, "posX2", "maxX", "x2");
            float y2 = readFloat(rawCube, Float.NaN, "posY2", "maxY", "y2");
            float z2 = readFloat(rawCube, Float.NaN, "posZ2", "maxZ", "z2");
            if (!Float.isFinite(x1) || !Float.isFinite(y1) || !Float.isFinite(z1)
                    || !Float.isFinite(x2) || !Float.isFinite(y2) || !Float.isFinite(z2)) {
                continue;
            }

            // Corners are reordered so min <= max. With x1 = 3 and x2 = -1, the cube starts at -1
            // with size 4.
            float posX1 = Math.min(x1, x2);
            float posY1 = Math.min(y1, y2);
            float posZ1 = Math.min(z1, z2);
            float posX2 = Math.max(x1, x2);
            float posY2 = Math.max(y1, y2);
            float posZ2 = Math.max(z1, z2);
            // Sizes are floored at 0.05, so a flat cube with x1 = x2 = 2 still gets width 0.05.
            float sizeX = Math.max(0.05f, posX2 - posX1);
            float sizeY = Math.max(0.05f, posY2 - posY1);
            float sizeZ = Math.max(0.05f, posZ2 - posZ1);

            float[] uv = resolveCubeUv(rawCube);
            float[][] faceUVs = resolveCubeFaceUvs(rawCube);
            cubes.add(new ExtractedPartCube(
                    posX1, posY1, posZ1,
                    sizeX, sizeY, sizeZ,
                    uv[0], uv[1],
                    faceUVs
            ));
        }
        return cubes;
    }

    /**
     * Returns the cube's texture origin. Direct texU and texV fields are used when both are
     * present. Otherwise it takes the smallest U and the smallest V over all quad vertices, which
     * may come from different quads. For example, vertices at (0.25,0.75) and (0.5,0.5) give
     * (0.25,0.5). If neither source is found it returns 0,0.
     */
    private static float[] resolveCubeUv(Object cube) {
        float direct1 = readFloat(cube, Float.NaN, "texU", "u", "textureU");
        float direct2 = readFloat(cube, Float.NaN, "texV", "v", "textureV");
        if (Float.isFinite(direct1) && Float.isFinite(direct2)) {
            return new float[]{direct1, direct2};
        }

        // readField returns the value of the first of these fields that exists, even when that
        // value is null. A null quad container therefore ends the search.
        Object quadArray = readField(cube, "quads", "polygons", "quadList");
        if (quadArray == null) {
            return new float[]{0.0f, 0.0f};
        }
        float minU = Float.POSITIVE_INFINITY;
        float minV = Float.POSITIVE_INFINITY;
        if (quadArray.getClass().isArray()) {
            int length = Array.getLength(quadArray);
            for (int i = 0; i < length; i++) {
                Object quad = Array.get(quadArray, i);
                float[] quadUv = resolveQuadMinUv(quad);
                if (quadUv == null) {
                    continue;
                }
                minU = Math.min(minU, quadUv[0]);
                minV = Math.min(minV, quadUv[1]);
            }
        } else if (quadArray instanceof Iterable<?> iterator) {
            for (Object quad : iterator) {
                float[] quadUv = resolveQuadMinUv(quad);
                if (quadUv == null) {
                    continue;
                }
                minU = Math.min(minU, quadUv[0]);
                minV = Math.min(minV, quadUv[1]);
            }
        }
        // Both minimums are still +infinity when no quad had a finite vertex, and that case gives
        // the 0,0 origin.
        if (!Float.isFinite(minU) || !Float.isFinite(minV)) {
            return new float[]{0.0f, 0.0f};
        }
        return new float[]{minU, minV};
    }

    /**
     * Collects one {minU, minV, maxU, maxV} rectangle per quad, in storage order, and returns null
     * when there are none. The rectangles are assigned to faces by position only, with no check of
     * which direction each quad faces.
     */
    private static float[][] resolveCubeFaceUvs(Object cube) {
        Object quadArray = readField(cube, "quads", "polygons", "quadList");
        if (quadArray == null) {
            return null;
        }
        List<float[]> quadRects = new ArrayList<>();
        if (quadArray.getClass().isArray()) {
            int length = Array.getLength(quadArray);
            for (int i = 0; i < length; i++) {
                float[] rect = resolveQuadUvRect(Array.get(quadArray, i));
                if (rect != null) {
                    quadRects.add(rect);
                }
            }
        } else if (quadArray instanceof Iterable<?> iterator) {
            for (Object quad : iterator) {
                float[] rect = resolveQuadUvRect(quad);
                if (rect != null) {
                    quadRects.add(rect);
                }
            }
        }
        if (quadRects.isEmpty()) {
            return null;
        }
        // Each of the six rows is overwritten by one of the two branches below, so no zero-filled
        // row is ever returned.
        float[][] faceUvs = new float[6][4];
        if (quadRects.size() >= 6) {
            for (int i = 0; i < 6; i++) {
                faceUvs[i] = copyRect(quadRects.get(i));
            }
            return faceUvs;
        }
        for (int i = 0; i < Math.min(6, quadRects.size()); i++) {
            faceUvs[i] = copyRect(quadRects.get(i));
        }
        // With fewer than six rectangles, the last one is copied into the remaining faces. With
        // four rectangles, faces 4 and 5 both get a copy of rectangle 3.
        for (int i = quadRects.size(); i < 6; i++) {
            faceUvs[i] = copyRect(quadRects.get(quadRects.size() - 1));
        }
        return faceUvs;
    }

    /**
     * Returns the smallest finite U and V among the quad's vertices. Vertices missing either
     * coordinate are ignored, and null is returned when none is left.
     */
    private static float[] resolveQuadMinUv(Object quad) {
        Object vertices = readField(quad, "vertexPositions", "vertices", "positions");
        if (vertices == null) {
            return null;
        }
        float minU = Float.POSITIVE_INFINITY;
        float minV = Float.POSITIVE_INFINITY;
        if (vertices.getClass().isArray()) {
            int length = Array.getLength(vertices);
            for (int i = 0; i < length; i++) {
                Object vertex = Array.get(vertices, i);
                float u = readFloat(vertex, Float.NaN, "textureU", "u", "texU");
                float v = readFloat(vertex, Float.NaN, "textureV", "v", "texV");
                if (!Float.isFinite(u) || !Float.isFinite(v)) {
                    continue;
                }
                minU = Math.min(minU, u);
                minV = Math.min(minV, v);
            }
        } else if (vertices instanceof Iterable<?> iterator) {
            for (Object vertex : iterator) {
                float u = readFloat(vertex, Float.NaN, "textureU", "u", "texU");
                float v = readFloat(vertex, Float.NaN, "textureV", "v", "texV");
                if (!Float.isFinite(u) || !Float.isFinite(v)) {
                    continue;
                }
                minU = Math.min(minU, u);
                minV = Math.min(minV, v);
            }
        }
        if (!Float.isFinite(minU) || !Float.isFinite(minV)) {
            return null;
        }
        return new float[]{minU, minV};
    }

    /**
     * Returns the UV bounding rectangle of the quad's vertices with finite coordinates, as min
     * then max. Null means no usable vertex.
     */
    private static float[] resolveQuadUvRect(Object quad) {
        Object vertices = readField(quad, "vertexPositions", "vertices", "positions");
        if (vertices == null) {
            return null;
        }
        float minU = Float.POSITIVE_INFINITY;
        float minV = Float.POSITIVE_INFINITY;
        float maxU = Float.NEGATIVE_INFINITY;
        float maxV = Float.NEGATIVE_INFINITY;
        if (vertices.getClass().isArray()) {
            int length = Array.getLength(vertices);
            for (int i = 0; i < length; i++) {
                Object vertex = Array.get(vertices, i);
                float u = readFloat(vertex, Float.NaN, "textureU", "u", "texU");
                float v = readFloat(vertex, Float.NaN, "textureV", "v", "texV");
                if (!Float.isFinite(u) || !Float.isFinite(v)) {
                    continue;
                }
                minU = Math.min(minU, u);
                minV = Math.min(minV, v);
                maxU = Math.max(maxU, u);
                maxV = Math.max(maxV, v);
            }
        } else if (vertices instanceof Iterable<?> iterator) {
            for (Object vertex : iterator) {
                float u = readFloat(vertex, Float.NaN, "textureU", "u", "texU");
                float v = readFloat(vertex, Float.NaN, "textureV", "v", "texV");
                if (!Float.isFinite(u) || !Float.isFinite(v)) {
                    continue;
                }
                minU = Math.min(minU, u);
                minV = Math.min(minV, v);
                maxU = Math.max(maxU, u);
                maxV = Math.max(maxV, v);
            }
        }
        if (!Float.isFinite(minU) || !Float.isFinite(minV) || !Float.isFinite(maxU) || !Float.isFinite(maxV)) {
            return null;
        }
        return new float[]{minU, minV, maxU, maxV};
    }

    /**
     * Each face gets its own array, so faces filled from the same rectangle do not share storage.
     * Input that is null or too short gives the unit rectangle 0,0 to 1,1.
     */
    private static float[] copyRect(float[] rect) {
        if (rect == null || rect.length < 4) {
            return new float[]{0.0f, 0.0f, 1.0f, 1.0f};
        }
        return new float[]{rect[0], rect[1], rect[2], rect[3]};
    }

    /**
     * Scans the model's instance fields, subclass first. A field that holds a part directly, or an
     * Iterable or array that contains parts, lends its name to those parts. putIfAbsent keeps the
     * first field met, so a part held both in a named field and in a list field takes whichever
     * field is scanned first.
     */
    private static Map<Object, String> collectModelFieldAliases(Object model, Set<Object> partIndex) {
        Map<Object, String> aliases = new IdentityHashMap<>();
        if (model == null || partIndex == null || partIndex.isEmpty()) {
            return aliases;
        }
        for (Field field : getAllInstanceFields(model.getClass())) {
            if (field == null) {
                continue;
            }
            String fieldName = field.getName();
            // Names beginning with this$ are skipped so that the reference to an enclosing
            // instance is never used as a part name.
            if (fieldName == null || fieldName.isBlank() || fieldName.startsWith("this$")) {
                continue;
            }
            Object value = getFieldValue(model, field);
            if (value == null) {
                continue;
            }
            // partIndex is the identity set built by the caller, so membership is tested by
            // reference.
            if (partIndex.contains(value)) {
                aliases.putIfAbsent(value, fieldName);
                continue;
            }
            if (value instanceof Iterable<?> iterator) {
                for (Object element : iterator) {
                    if (partIndex.contains(element)) {
                        aliases.putIfAbsent(element, fieldName);
                    }
                }
                continue;
            }
            if (value.getClass().isArray()) {
                int length = Array.getLength(value);
                for (int i = 0; i < length; i++) {
                    Object element = Array.get(value, i);
                    if (partIndex.contains(element)) {
                        aliases.putIfAbsent(element, fieldName);
                    }
                }
            }
        }
        return aliases;
    }

    /**
     * Makes two passes. getParent() links are recorded first. Child lists then fill in only parts
     * that still have no parent, because of putIfAbsent. If getParent says B's parent is A but C
     * also lists B as a child, B stays under A. Self-links and parents outside the collected set
     * are ignored.
     */
    private static Map<Object, Object> collectParentLinks(List<Object> parts, Set<Object> allParts) {
        Map<Object, Object> parentByPart = new IdentityHashMap<>();
        if (parts == null || parts.isEmpty() || allParts == null || allParts.isEmpty()) {
            return parentByPart;
        }
        for (Object part : parts) {
            if (part == null) {
                continue;
            }
            Object parent = invokeNoArg(part, "getParent");
            if (parent == null || !allParts.contains(parent) || parent == part) {
                continue;
            }
            parentByPart.put(part, parent);
        }
        for (Object parent : parts) {
            if (parent == null) {
                continue;
            }
            for (Object child : resolveChildren(parent)) {
                if (child == null || child == parent || !allParts.contains(child)) {
                    continue;
                }
                parentByPart.putIfAbsent(child, parent);
            }
        }
        return parentByPart;
    }

    /**
     * Inverts the child-to-parent map into sorted child lists. This sort has no field aliases, and
     * buildRecursive sorts a copy again with them.
     */
    private static Map<Object, List<Object>> buildChildrenIndex(Map<Object, Object> parentByPart) {
        Map<Object, List<Object>> childrenByParent = new IdentityHashMap<>();
        for (Map.Entry<Object, Object> entry : parentByPart.entrySet()) {
            Object child = entry.getKey();
            Object parent = entry.getValue();
            if (child == null || parent == null || child == parent) {
                continue;
            }
            childrenByParent.computeIfAbsent(parent, ignored -> new ArrayList<>()).add(child);
        }
        for (List<Object> children : childrenByParent.values()) {
            children.sort(Comparator.comparing(child -> sanitizePathSegment(resolvePartName(child, "", "part"))));
        }
        return childrenByParent;
    }

    /**
     * Gathers part-like objects from root(), then getAllParts(), then the parts, modelParts or
     * allParts field, then every instance field. One identity map is shared across all of them, so
     * each object is kept once and the list is in discovery order. Each accepted part's children
     * are followed as well.
     */
    private static List<Object> collectAllParts(Object model) {
        List<Object> parts = new ArrayList<>();
        Map<Object, Boolean> seen = new IdentityHashMap<>();

        Object rootPart = invokeNoArg(model, "root");
        addIfUniquePartLikeRecursive(rootPart, parts, seen);

        Object allParts = invokeNoArg(model, "getAllParts");
        addFromContainerRecursive(allParts, parts, seen);

        Object directPartsField = readField(model, "parts", "modelParts", "allParts");
        addFromContainerRecursive(directPartsField, parts, seen);

        for (Field field : getAllInstanceFields(model.getClass())) {
            if (field == null) {
                continue;
            }
            Object fieldValue = getFieldValue(model, field);
            addFromContainerRecursive(fieldValue, parts, seen);
        }
        return parts;
    }

    /**
     * Unpacks one level of Map values, Iterable, Iterator or array, and treats anything else as a
     * single candidate. An Iterator is drained here, so its elements cannot be read from it again.
     */
    private static void addFromContainerRecursive(Object container, List<Object> out, Map<Object, Boolean> seen) {
        if (container == null) {
            return;
        }
        if (container instanceof Map<?, ?> map) {
            for (Object value : map.values()) {
                addIfUniquePartLikeRecursive(value, out, seen);
            }
            return;
        }
        if (container instanceof Iterable<?> iterable) {
            for (Object value : iterable) {
                addIfUniquePartLikeRecursive(value, out, seen);
            }
            return;
        }
        if (container instanceof Iterator<?> iterator) {
            while (iterator.hasNext()) {
                addIfUniquePartLikeRecursive(iterator.next(), out, seen);
            }
            return;
        }
        if (container.getClass().isArray()) {
            int length = Array.getLength(container);
            for (int i = 0; i < length; i++) {
                addIfUniquePartLikeRecursive(Array.get(container, i), out, seen);
            }
            return;
        }
        addIfUniquePartLikeRecursive(container, out, seen);
    }

    /**
     * Adds the candidate if it looks like a part, then follows its children. Objects from java.*
     * packages, such as strings and boxed numbers, are rejected before they are marked, so they
     * never fill the seen map.
     */
    private static void addIfUniquePartLikeRecursive(Object candidate, List<Object> out, Map<Object, Boolean> seen) {
        if (candidate == null) {
            return;
        }
        Class<?> type = candidate.getClass();
        String packageName = type.getPackageName();
        if (packageName != null && packageName.startsWith("java.")) {
            return;
        }
        // The object is marked seen before the part test, so an object that is not a part is
        // tested only once. Because of the mark, a loop of child links also ends.
        if (seen.put(candidate, Boolean.TRUE) != null) {
            return;
        }
        if (!looksLikeModelPartNode(candidate)) {
            return;
        }
        out.add(candidate);
        for (Object child : resolveChildren(candidate)) {
            addIfUniquePartLikeRecursive(child, out, seen);
        }
    }

    /**
     * Merges the children from the first existing child field and from getChildren(), children()
     * and getChildModels(), in that order. Duplicates are removed by identity and objects that are
     * not parts are dropped.
     */
    private static List<Object> resolveChildren(Object part) {
        if (part == null) {
            return List.of();
        }
        List<Object> children = new ArrayList<>();
        Map<Object, Boolean> seen = new IdentityHashMap<>();
        addChildrenFromContainer(readField(part, "childModels", "children", "childBoxes", "childParts", "parts"), children, seen);

        Object byGetChildren = invokeNoArg(part, "getChildren");
        addChildrenFromContainer(byGetChildren, children, seen);
        Object byChildren = invokeNoArg(part, "children");
        addChildrenFromContainer(byChildren, children, seen);
        Object byChildModels = invokeNoArg(part, "getChildModels");
        addChildrenFromContainer(byChildModels, children, seen);
        return children;
    }

    private static void addChildrenFromContainer(Object container, List<Object> out, Map<Object, Boolean> seen) {
        if (container == null) {
            return;
        }
        if (container instanceof Map<?, ?> map) {
            for (Object value : map.values()) {
                addChildCandidate(value, out, seen);
            }
            return;
        }
        if (container instanceof Iterable<?> iterable) {
            for (Object value : iterable) {
                addChildCandidate(value, out, seen);
            }
            return;
        }
        if (container instanceof Iterator<?> iterator) {
            while (iterator.hasNext()) {
                addChildCandidate(iterator.next(), out, seen);
            }
            return;
        }
        if (container.getClass().isArray()) {
            int length = Array.getLength(container);
            for (int i = 0; i < length; i++) {
                addChildCandidate(Array.get(container, i), out, seen);
            }
            return;
        }
        addChildCandidate(container, out, seen);
    }

    /**
     * Here the part test comes before the seen mark, so objects that are not parts are never added
     * to this map.
     */
    private static void addChildCandidate(Object candidate, List<Object> out, Map<Object, Boolean> seen) {
        if (candidate == null || !looksLikeModelPartNode(candidate)) {
            return;
        }
        if (seen.put(candidate, Boolean.TRUE) != null) {
            return;
        }
        out.add(candidate);
    }

    /**
     * A loose test: any one of five field names somewhere in the class hierarchy, or a class name
     * that contains modelpart or advancedmodelbox in any case. looksLikeCitadelPart is stricter
     * and needs all four of its groups.
     */
    private static boolean looksLikeModelPartNode(Object candidate) {
        if (candidate == null) {
            return false;
        }
        if (hasField(candidate.getClass(), "rotationPointX")
                || hasField(candidate.getClass(), "rotateAngleX")
                || hasField(candidate.getClass(), "xRot")
                || hasField(candidate.getClass(), "childModels")
                || hasField(candidate.getClass(), "cubeList")) {
            return true;
        }
        String className = candidate.getClass().getName().toLowerCase(Locale.ROOT);
        return className.contains("modelpart") || className.contains("advancedmodelbox");
    }

    /**
     * Tries in order: the first non-blank String among the boxName, name, partName and id fields;
     * getName(); getBoxName(); the field alias; then the fallback. A part whose boxName is blank
     * and whose getName() returns "jaw" is named jaw.
     */
    private static String resolvePartName(Object part, String fieldAlias, String fallback) {
        String fromField = readString(part, "boxName", "name", "partName", "id");
        if (!fromField.isEmpty()) {
            return fromField;
        }
        Object getName = invokeNoArg(part, "getName");
        if (getName instanceof String s && !s.isBlank()) {
            return s;
        }
        Object getBoxName = invokeNoArg(part, "getBoxName");
        if (getBoxName instanceof String s && !s.isBlank()) {
            return s;
        }
        // Aliases beginning with field_ are not used as names, and the fallback is used instead.
        if (fieldAlias != null && !fieldAlias.isBlank() && !fieldAlias.startsWith("field_")) {
            return fieldAlias;
        }
        return fallback;
    }

    /**
     * Builds "citadel/" plus the sanitized name, with root_N when the name sanitizes to blank.
     * When that path is already taken it adds _2, _3 and so on until the path is free.
     */
    private static String buildRootPath(String preferredName, int rootIndex, List<ExtractedPartNode> existingRoots) {
        String base = sanitizePathSegment(preferredName);
        if (base.isBlank()) {
            base = "root_" + Math.max(0, rootIndex);
        }
        String root = "citadel/" + base;
        if (!containsPath(existingRoots, root)) {
            return root;
        }
        int nextIndex = 2;
        while (containsPath(existingRoots, root + "_" + nextIndex)) {
            nextIndex++;
        }
        return root + "_" + nextIndex;
    }

    /**
     * Linear scan of the root nodes already built, which is enough for the small number of roots a
     * model has.
     */
    private static boolean containsPath(List<ExtractedPartNode> roots, String expectedPath) {
        if (roots == null || roots.isEmpty()) {
            return false;
        }
        for (ExtractedPartNode root : roots) {
            if (root != null && expectedPath.equals(root.stablePath())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like buildRootPath, but checked against the set of segments used under one parent, and the
     * chosen segment is added to that set. A blank name becomes d<depth>_i<index>, for example
     * d2_i1 at depth 2 and index 1.
     */
    private static String buildChildSegment(String preferredName, int depth, int index, Set<String> usedChildSegments) {
        String base = sanitizePathSegment(preferredName);
        boolean generatedFallback = false;
        if (base.isBlank()) {
            base = "d" + Math.max(0, depth) + "_i" + Math.max(0, index);
            generatedFallback = true;
        }
        String candidate = base;
        if (!usedChildSegments.contains(candidate)) {
            usedChildSegments.add(candidate);
            return candidate;
        }
        int nextIndex = 2;
        while (usedChildSegments.contains(base + "_" + nextIndex)) {
            nextIndex++;
        }
        candidate = base + "_" + nextIndex;
        usedChildSegments.add(candidate);
        return candidate;
    }

    /**
     * Lowercases the trimmed name and turns spaces, slashes and backslashes into underscores. It
     * then replaces any character other than a-z, 0-9, underscore, colon or hyphen with an
     * underscore, and merges runs of underscores. "Left Arm/Upper" becomes left_arm_upper and
     * "Jaw.Tip" becomes jaw_tip.
     */
    private static String sanitizePathSegment(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        String sanitized = value.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('\\', '_').replace('/', '_');
        sanitized = sanitized.replaceAll("[^a-z0-9_:\\-]", "_");
        sanitized = sanitized.replaceAll("_+", "_");
        return sanitized;
    }

    /**
     * For each name it tries the field first and then the getter formed as "get" plus the
     * capitalised name, so "x" also tries getX(). A field that exists but does not hold a Number
     * falls through to the getter. The fallback is used only when no name gives a Number.
     */
    private static float readFloat(Object target, float fallback, String... names) {
        if (target == null || names == null) {
            return fallback;
        }
        for (String name : names) {
            Object value = readField(target, name);
            if (value instanceof Number number) {
                return number.floatValue();
            }
            if (name != null && !name.isEmpty()) {
                String getterName = "get" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
                Object getterValue = invokeNoArg(target, getterName);
                if (getterValue instanceof Number number) {
                    return number.floatValue();
                }
            }
        }
        return fallback;
    }

    /**
     * Reads fields only, never getters. Fields that exist but hold blank text or something other
     * than a String are passed over.
     */
    private static String readString(Object target, String... names) {
        if (target == null || names == null) {
            return "";
        }
        for (String name : names) {
            Object value = readField(target, name);
            if (value instanceof String s && !s.isBlank()) {
                return s;
            }
        }
        return "";
    }

    /**
     * Stops at the first name that has a declared field and returns its value even when that value
     * is null. Later names are tried only if no such field exists or reading it throws
     * IllegalAccessException.
     */
    private static Object readField(Object target, String... names) {
        if (target == null || names == null) {
            return null;
        }
        for (String name : names) {
            if (name == null || name.isEmpty()) {
                continue;
            }
            Field field = findField(target.getClass(), name);
            if (field == null) {
                continue;
            }
            try {
                field.setAccessible(true);
                return field.get(target);
            } catch (IllegalAccessException ignored) {
                // continue
            }
        }
        return null;
    }

    /**
     * Any value is returned as is. An IllegalAccessException gives null, which every caller treats
     * as an empty field.
     */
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
     * Searches the class and then each superclass, private fields included, stopping before
     * Object. Fields declared on interfaces are not searched.
     */
    private static Field findField(Class<?> cursor, String name) {
        Class<?> cls = cursor;
        while (cls != null && cls != Object.class) {
            try {
                return cls.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                cls = cls.getSuperclass();
            }
        }
        return null;
    }

    private static boolean hasField(Class<?> cursor, String name) {
        return findField(cursor, name) != null;
    }

    /**
     * The method is actually called, so side effects in the target run. Any exception raised while
     * calling it, including one thrown by the method itself, gives null.
     */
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
            return method.invoke(target);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns the first zero-parameter method with that name, searching the subclass first.
     * Methods found only through interfaces are not reached, because the walk follows superclasses
     * alone.
     */
    private static Method findNoArgMethod(Class<?> cursor, String methodName) {
        Class<?> cls = cursor;
        while (cls != null && cls != Object.class) {
            for (Method method : cls.getDeclaredMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == 0) {
                    return method;
                }
            }
            cls = cls.getSuperclass();
        }
        return null;
    }

    /**
     * Lists the fields of the subclass first, then each superclass. Static fields are left out, so
     * constants and shared caches are never scanned as parts or aliases.
     */
    private static List<Field> getAllInstanceFields(Class<?> modelClass) {
        if (modelClass == null) {
            return List.of();
        }
        List<Field> out = new ArrayList<>();
        Class<?> cursor = modelClass;
        while (cursor != null && cursor != Object.class) {
            for (Field field : cursor.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                out.add(field);
            }
            cursor = cursor.getSuperclass();
        }
        return out;
    }

    /**
     * Only the model's own class name is checked, not its superclasses' names. getAllParts may
     * still be inherited.
     */
    private static boolean looksLikeCitadelModelHierarchy(Class<?> modelClass) {
        if (modelClass == null) {
            return false;
        }
        String className = modelClass.getName().toLowerCase(Locale.ROOT);
        if (!className.contains("citadel") && !className.contains("advancedentitymodel")) {
            return false;
        }
        return findNoArgMethod(modelClass, "getAllParts") != null;
    }

    /**
     * AdvancedModelBox ancestry is enough. Any other class needs all four groups: a pivot field, a
     * rotation field, cube storage, and either child storage or getParent(). A class with fields
     * x, xRot, cubes and children qualifies.
     */
    private static boolean looksLikeCitadelPart(Object candidate) {
        if (candidate == null) {
            return false;
        }
        Class<?> type = candidate.getClass();
        if (inheritsFrom(type, "com.github.alexthe666.citadel.client.model.AdvancedModelBox")) {
            return true;
        }
        boolean hasRotationPoints = hasField(type, "rotationPointX") || hasField(type, "pivotX") || hasField(type, "x");
        boolean hasRotationAngles = hasField(type, "rotateAngleX") || hasField(type, "xRot") || hasField(type, "rotationX");
        boolean hasCubeStorage = hasField(type, "cubeList") || hasField(type, "cubes");
        boolean hasChildStorage = hasField(type, "childModels") || hasField(type, "children") || findNoArgMethod(type, "getParent") != null;
        return hasRotationPoints && hasRotationAngles && hasCubeStorage && hasChildStorage;
    }

    /**
     * Uses the same name lists as extraction, but reads fields only, with no getters. Only the
     * first field that exists for each component is read, so a part with both rotationPointX and x
     * saves rotationPointX. A component is left null when that field is missing or is not a
     * Number.
     */
    private static CitadelPartStateSnapshot capturePartState(Object part) {
        if (part == null) {
            return new CitadelPartStateSnapshot(null, null, null, null, null, null, null, null, null, null, null);
        }
        return new CitadelPartStateSnapshot(
                readNumberField(part, "rotationPointX", "pivotX", "x", "posX", "defaultPositionX"),
                readNumberField(part, "rotationPointY", "pivotY", "y", "posY", "defaultPositionY"),
                readNumberField(part, "rotationPointZ", "pivotZ", "z", "posZ", "defaultPositionZ"),
                readNumberField(part, "rotateAngleX", "xRot", "rotationX", "defaultRotationX"),
                readNumberField(part, "rotateAngleY", "yRot", "rotationY", "defaultRotationY"),
                readNumberField(part, "rotateAngleZ", "zRot", "rotationZ", "defaultRotationZ"),
                readNumberField(part, "scaleX", "xScale"),
                readNumberField(part, "scaleY", "yScale"),
                readNumberField(part, "scaleZ", "zScale"),
                readBooleanField(part, "showModel", "visible"),
                readBooleanField(part, "isHidden", "hidden")
        );
    }

    private static Number readNumberField(Object target, String... names) {
        Object raw = readField(target, names);
        if (raw instanceof Number number) {
            return number;
        }
        return null;
    }

    private static Boolean readBooleanField(Object target, String... names) {
        Object raw = readField(target, names);
        if (raw instanceof Boolean bool) {
            return bool;
        }
        return null;
    }

    /**
     * Null components are skipped, so fields that were not captured are left as they are. Each
     * value goes to the first named field whose type the writer supports.
     */
    private static void restorePartState(Object part, CitadelPartStateSnapshot state) {
        if (part == null || state == null) {
            return;
        }
        writeNumberField(part, state.pivotX(), "rotationPointX", "pivotX", "x", "posX", "defaultPositionX");
        writeNumberField(part, state.pivotY(), "rotationPointY", "pivotY", "y", "posY", "defaultPositionY");
        writeNumberField(part, state.pivotZ(), "rotationPointZ", "pivotZ", "z", "posZ", "defaultPositionZ");
        writeNumberField(part, state.rotX(), "rotateAngleX", "xRot", "rotationX", "defaultRotationX");
        writeNumberField(part, state.rotY(), "rotateAngleY", "yRot", "rotationY", "defaultRotationY");
        writeNumberField(part, state.rotZ(), "rotateAngleZ", "zRot", "rotationZ", "defaultRotationZ");
        writeNumberField(part, state.scaleX(), "scaleX", "xScale");
        writeNumberField(part, state.scaleY(), "scaleY", "yScale");
        writeNumberField(part, state.scaleZ(), "scaleZ", "zScale");
        writeBooleanField(part, state.showModel(), "showModel", "visible");
        writeBooleanField(part, state.hidden(), "isHidden", "hidden");
    }

    /**
     * Converts the value to the field's type and stops after the first successful write. A value
     * of 1.7 stored into an int field becomes 1. A field of any other type, or a failed write,
     * moves on to the next name.
     */
    private static void writeNumberField(Object target, Number value, String... names) {
        if (target == null || value == null || names == null) {
            return;
        }
        for (String name : names) {
            if (name == null || name.isBlank()) {
                continue;
            }
            Field field = findField(target.getClass(), name);
            if (field == null) {
                continue;
            }
            Class<?> type = field.getType();
            try {
                field.setAccessible(true);
                if (type == float.class || type == Float.class) {
                    field.set(target, value.floatValue());
                    return;
                }
                if (type == double.class || type == Double.class) {
                    field.set(target, value.doubleValue());
                    return;
                }
                if (type == int.class || type == Integer.class) {
                    field.set(target, value.intValue());
                    return;
                }
                if (type == long.class || type == Long.class) {
                    field.set(target, value.longValue());
                    return;
                }
            } catch (Exception ignored) {
                // continue
            }
        }
    }

    /**
     * Only fields of type boolean or Boolean are written. Any other type, or a failed write, moves
     * on to the next name.
     */
    private static void writeBooleanField(Object target, Boolean value, String... names) {
        if (target == null || value == null || names == null) {
            return;
        }
        for (String name : names) {
            if (name == null || name.isBlank()) {
                continue;
            }
            Field field = findField(target.getClass(), name);
            if (field == null) {
                continue;
            }
            Class<?> type = field.getType();
            if (type != boolean.class && type != Boolean.class) {
                continue;
            }
            try {
                field.setAccessible(true);
                field.set(target, value);
                return;
            } catch (Exception ignored) {
                // continue
            }
        }
    }

    /**
     * Compares names while walking the superclass chain, starting with the type itself, so the
     * named class never has to be loaded. Interfaces are not checked.
     */
    private static boolean inheritsFrom(Class<?> type, String expectedClassName) {
        Class<?> cursor = type;
        while (cursor != null && cursor != Object.class) {
            if (expectedClassName.equals(cursor.getName())) {
                return true;
            }
            cursor = cursor.getSuperclass();
        }
        return false;
    }

    /**
     * Identity map from each live part object to its captured state. It is only ever built by
     * captureModelState.
     */
    private record CitadelBackendSnapshot(Map<Object, CitadelPartStateSnapshot> snapshots) {
    }

    /**
     * A null component means nothing was captured for that field, and restorePartState leaves the
     * field untouched.
     */
    private record CitadelPartStateSnapshot(
            Number pivotX,
            Number pivotY,
            Number pivotZ,
            Number rotX,
            Number rotY,
            Number rotZ,
            Number scaleX,
            Number scaleY,
            Number scaleZ,
            Boolean showModel,
            Boolean hidden
    ) {
    }
}
