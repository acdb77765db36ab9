/*
 * Finds model parts and reads their geometry from Minecraft client models by reflection, picking
 * fields by what their values hold at runtime rather than by fixed names. findAllParts walks any
 * model object through arrays, iterables, map values and instance fields, then descends part trees
 * through getChildren. findRoot tries a direct accessor, then a reflective "root" method, then a
 * field. getCubes, extractCubeMinMax and getFaceUVs read per-part and per-cube data. Each field
 * lookup is kept after it is resolved, either in static volatile fields set under the class lock
 * or in synchronized weak maps keyed by class or model.
 */
package net.beldavel.chimerify.core.framework.reflective;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;

public final class ModelPartReflectionHelper {
    /**
     * Instance fields per class, without static or synthetic ones, used by the graph walk; weak
     * keys let a class entry go once the class is unreachable.
     */
    private static final Map<Class<?>, List<Field>> INSTANCE_FIELDS_CACHE = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Result of findAllParts per model; a later call for the same model returns this list without
     * walking the graph again.
     */
    private static final Map<Object, List<ModelPart>> MODEL_PART_GRAPH_CACHE = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Polygon class to its vertex-array field; only successful lookups are stored.
     */
    private static final Map<Class<?>, Field> POLYGON_VERTICES_FIELD_CACHE = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Vertex class to its chosen u/v float fields; null results are not stored, so the search
     * repeats on every call for such a class.
     */
    private static final Map<Class<?>, UvFieldPair> VERTEX_UV_FIELD_CACHE = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Chosen once from the first part passed to getChildren and reused for every later part; the
     * resolved flag also records a null result, so a failed scan is not repeated.
     */
    private static volatile Field childrenField;
    private static volatile boolean childrenFieldResolved;

    /**
     * Same once-only scheme as childrenField, for the part's cube list.
     */
    private static volatile Field cubesField;
    private static volatile boolean cubesFieldResolved;

    /**
     * Polygon array field, found from the Cube class itself rather than from a sample instance.
     */
    private static volatile Field cubePolygonsField;
    private static volatile boolean cubePolygonsFieldResolved;

    /**
     * Depths 0 through 8 are walked, so a part nine steps below the model object is not collected.
     */
    private static final int MAX_GRAPH_DEPTH = 8;

    private ModelPartReflectionHelper() {
    }

    /**
     * Returns the part children map using runtime shape detection (content/type),
     * not field names.
     */
    public static Map<String, ModelPart> getChildren(ModelPart part) {
        if (part == null) {
            return Collections.emptyMap();
        }
        // The field picked from the first part ever seen is applied to this part as well.
        Field field = resolveChildrenField(part);
        if (field == null) {
            return Collections.emptyMap();
        }
        Object raw = getFieldValue(part, field);
        if (!(raw instanceof Map<?, ?> map)) {
            return Collections.emptyMap();
        }
        // An empty map is accepted here and null values pass; the map returned is the part's own
        // field value cast in place, not a copy.
        if (!isChildrenMapShape(map, true)) {
            return Collections.emptyMap();
        }
        @SuppressWarnings("unchecked")
        Map<String, ModelPart> out = (Map<String, ModelPart>) map;
        return out;
    }

    /**
     * Returns part cubes using runtime shape detection (content/type),
     * not field names.
     */
    public static List<ModelPart.Cube> getCubes(ModelPart part) {
        if (part == null) {
            return Collections.emptyList();
        }
        Field field = resolveCubesField(part);
        if (field == null) {
            return Collections.emptyList();
        }
        Object raw = getFieldValue(part, field);
        if (!(raw instanceof List<?> list)) {
            return Collections.emptyList();
        }
        // Null entries pass the shape check, so callers can meet nulls in the returned list.
        if (!isCubeListShape(list, true)) {
            return Collections.emptyList();
        }
        @SuppressWarnings("unchecked")
        List<ModelPart.Cube> out = (List<ModelPart.Cube>) list;
        return out;
    }

    /**
     * Extract min/max from a cube's bounds fields.
     *
     * @return float[]{ minX, minY, minZ, maxX, maxY, maxZ } or null
     */
    public static float[] extractCubeMinMax(ModelPart.Cube cube) {
        if (cube == null) {
            return null;
        }
        // The six bounds fields are read straight from the cube and returned in this fixed order;
        // no reflection or lookup is involved.
        float minX = cube.f_104335_;
        float minY = cube.f_104336_;
        float minZ = cube.f_104337_;
        float maxX = cube.f_104338_;
        float maxY = cube.f_104339_;
        float maxZ = cube.f_104340_;
        return new float[]{ minX, minY, minZ, maxX, maxY, maxZ };
    }

    /**
     * Extract per-face UV rectangles from cube polygons, in polygon order.
     */
    public static float[][] getFaceUVs(ModelPart.Cube cube) {
        // Every face starts as the full unit rectangle {0, 0, 1, 1}, which it keeps when its
        // polygon, vertices or UV fields cannot be read.
        float[][] faces = new float[6][4];
        for (int i = 0; i < 6; i++) {
            faces[i] = new float[]{0f, 0f, 1f, 1f};
        }
        if (cube == null) {
            return faces;
        }
        try {
            Field polyField = resolveCubePolygonsField();
            if (polyField == null) {
                return faces;
            }
            // The cast fails for a primitive array; that and any reflection error land in the
            // catch below, which keeps the faces filled so far.
            Object[] polys = (Object[]) polyField.get(cube);
            if (polys == null) {
                return faces;
            }

            // Face i comes from polygon i; only the first six polygons are read, and with fewer
            // polygons the remaining faces keep the default.
            for (int i = 0; i < Math.min(6, polys.length); i++) {
                Object poly = polys[i];
                if (poly == null) {
                    continue;
                }

                Field vertsField = resolvePolygonVerticesField(poly.getClass());
                if (vertsField == null) {
                    continue;
                }
                Object[] verts = (Object[]) vertsField.get(poly);
                if (verts == null || verts.length == 0) {
                    continue;
                }

                // Bounds start at the infinities so the first readable vertex sets them; if no
                // vertex yields UVs they stay infinite and the finiteness check leaves the
                // default.
                float minU = Float.POSITIVE_INFINITY;
                float minV = Float.POSITIVE_INFINITY;
                float maxU = Float.NEGATIVE_INFINITY;
                float maxV = Float.NEGATIVE_INFINITY;

                for (Object vert : verts) {
                    if (vert == null) {
                        continue;
                    }
                    // UV fields are resolved and cached per vertex class, so vertices of different
                    // classes each get their own pair.
                    UvFieldPair uvFields = resolveVertexUvFields(vert.getClass());
                    if (uvFields == null || uvFields.u() == null || uvFields.v() == null) {
                        continue;
                    }
                    float u = uvFields.u().getFloat(vert);
                    float v = uvFields.v().getFloat(vert);

                    minU = Math.min(minU, u);
                    minV = Math.min(minV, v);
                    maxU = Math.max(maxU, u);
                    maxV = Math.max(maxV, v);
                }

                if (Float.isFinite(minU) && Float.isFinite(minV) && Float.isFinite(maxU) && Float.isFinite(maxV)) {
                    float du = Math.abs(maxU - minU);
                    float dv = Math.abs(maxV - minV);
                    // Both spans must exceed the tolerance. Example: vertices with u 0.25 and 0.5
                    // and v 0.1 and 0.3 give {0.25, 0.1, 0.5, 0.3}; if all v are equal, dv is 0
                    // and the face stays {0, 0, 1, 1}.
                    if (du > 0.00001f && dv > 0.00001f) {
                        faces[i] = new float[]{minU, minV, maxU, maxV};
                    }
                }
            }
        } catch (Exception ignored) {
            // best-effort fallback; keep normalized UVs
        }
        return faces;
    }

    /**
     * Find all real Minecraft ModelPart nodes reachable from a model object graph.
     * This traverses arrays/iterables/maps and object fields cycle-safely and returns only
     * actual ModelPart instances.
     */
    public static List<ModelPart> findAllParts(Object model) {
        if (model == null) {
            return Collections.emptyList();
        }

        // The weak map keys on the model's equals and hashCode, so an equal model object shares
        // the stored list.
        List<ModelPart> cached = MODEL_PART_GRAPH_CACHE.get(model);
        if (cached != null) {
            return cached;
        }

        List<ModelPart> parts = new ArrayList<>();
        // Identity sets track objects by reference, so cycles end and a shared object is walked
        // only on its first visit, independent of how equals is defined.
        Set<Object> visitedObjects = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<ModelPart> visitedParts = Collections.newSetFromMap(new IdentityHashMap<>());
        collectReachableModelParts(model, 0, visitedObjects, visitedParts, parts);

        // Wrapped unmodifiable because the same list is handed to every later caller through the
        // cache.
        List<ModelPart> result = Collections.unmodifiableList(new ArrayList<>(parts));
        MODEL_PART_GRAPH_CACHE.put(model, result);
        return result;
    }

    public static ModelPart findRoot(Object model) {
        if (model == null) {
            return null;
        }
        // Lookups run from most direct to most generic; each exception or non-part result falls
        // through to the next step.
        if (model instanceof HierarchicalModel<?> hierarchicalModel) {
            try {
                return hierarchicalModel.m_142109_();
            } catch (Exception ignored) {
                // continue fallback search
            }
        }

        // Covers model types that declare a zero-argument "root" method returning a part without
        // extending HierarchicalModel.
        Method rootMethod = findRootMethod(model.getClass());
        if (rootMethod != null) {
            try {
                Object value = rootMethod.invoke(model);
                if (value instanceof ModelPart part) {
                    return part;
                }
            } catch (Exception ignored) {
                // continue fallback search
            }
        }

        // Last resort: a field named root of exact type ModelPart, else the first field of that
        // type in name order at each class level.
        Field rootField = resolveFieldByNameOrShape(model.getClass(), "root", f -> f.getType() == ModelPart.class);
        if (rootField != null) {
            Object value = getFieldValue(model, rootField);
            if (value instanceof ModelPart part) {
                return part;
            }
        }

        return null;
    }

    private static void collectReachableModelParts(
            Object value,
            int depth,
            Set<Object> visitedObjects,
            Set<ModelPart> visitedParts,
            List<ModelPart> out
    ) {
        // Depth grows by one per array element, iterable element, map value, field or child part,
        // whatever the container.
        if (value == null || depth > MAX_GRAPH_DEPTH) {
            return;
        }

        Class<?> type = value.getClass();
        // Leaf types end the walk before the identity set is touched.
        if (isSimpleValue(type)) {
            return;
        }

        // Checked before any dispatch, so a part reached along two paths is added once and its
        // subtree walked once.
        if (!visitedObjects.add(value)) {
            return;
        }

        if (value instanceof ModelPart modelPart) {
            if (visitedParts.add(modelPart)) {
                out.add(modelPart);
            }
            // Only a part's children are followed; its other fields are not scanned because the
            // branch returns here.
            for (ModelPart child : getChildren(modelPart).values()) {
                collectReachableModelParts(child, depth + 1, visitedObjects, visitedParts, out);
            }
            return;
        }

        // Primitive arrays are walked too; each boxed element stops at isSimpleValue.
        if (type.isArray()) {
            int len = Array.getLength(value);
            for (int i = 0; i < len; i++) {
                collectReachableModelParts(Array.get(value, i), depth + 1, visitedObjects, visitedParts, out);
            }
            return;
        }

        if (value instanceof Iterable<?> iterable) {
            for (Object element : iterable) {
                collectReachableModelParts(element, depth + 1, visitedObjects, visitedParts, out);
            }
            return;
        }

        // Only map values are searched; keys are never followed.
        if (value instanceof Map<?, ?> map) {
            for (Object mapValue : map.values()) {
                collectReachableModelParts(mapValue, depth + 1, visitedObjects, visitedParts, out);
            }
            return;
        }

        // Any other object has every non-static, non-synthetic field followed, in the
        // subclass-first name order from getInstanceFields.
        for (Field field : getInstanceFields(type)) {
            Object fieldValue = getFieldValue(value, field);
            collectReachableModelParts(fieldValue, depth + 1, visitedObjects, visitedParts, out);
        }
    }

    private static boolean isSimpleValue(Class<?> type) {
        if (type == null) {
            return true;
        }
        if (type.isPrimitive() || type.isEnum()) {
            return true;
        }
        if (type == String.class
                || type == Boolean.class
                || type == Character.class
                || Number.class.isAssignableFrom(type)
                || type == Class.class) {
            return true;
        }
        // JDK classes under java. or javax. are leaves unless they are iterables or maps, so an
        // ArrayList is searched but an Optional is not; classes with no package are not leaves.
        Package pkg = type.getPackage();
        if (pkg != null) {
            String packageName = pkg.getName();
            if (packageName.startsWith("java.") || packageName.startsWith("javax.")) {
                return !Iterable.class.isAssignableFrom(type) && !Map.class.isAssignableFrom(type);
            }
        }
        return false;
    }

    private static Field resolveChildrenField(ModelPart sample) {
        if (childrenFieldResolved) {
            return childrenField;
        }
        // Double-checked locking: the volatile flag read outside the lock skips synchronization
        // after the first resolution, and the flag is written after the field so a thread seeing
        // true also sees the field.
        synchronized (ModelPartReflectionHelper.class) {
            if (childrenFieldResolved) {
                return childrenField;
            }
            childrenField = findBestChildrenField(sample);
            childrenFieldResolved = true;
            return childrenField;
        }
    }

    private static Field resolveCubesField(ModelPart sample) {
        if (cubesFieldResolved) {
            return cubesField;
        }
        synchronized (ModelPartReflectionHelper.class) {
            if (cubesFieldResolved) {
                return cubesField;
            }
            cubesField = findBestCubesField(sample);
            cubesFieldResolved = true;
            return cubesField;
        }
    }

    private static Field resolveCubePolygonsField() {
        if (cubePolygonsFieldResolved) {
            return cubePolygonsField;
        }
        synchronized (ModelPartReflectionHelper.class) {
            if (cubePolygonsFieldResolved) {
                return cubePolygonsField;
            }
            // Prefers a field named "polygons", else the first array-typed field in name order.
            cubePolygonsField = resolveFieldByNameOrShape(ModelPart.Cube.class, "polygons", field -> field.getType().isArray());
            cubePolygonsFieldResolved = true;
            return cubePolygonsField;
        }
    }

    private static Field resolvePolygonVerticesField(Class<?> polygonType) {
        if (polygonType == null) {
            return null;
        }
        Field cached = POLYGON_VERTICES_FIELD_CACHE.get(polygonType);
        if (cached != null) {
            return cached;
        }
        // Prefers a field named "vertices", else the first array-typed field; a null result is not
        // cached.
        Field resolved = resolveFieldByNameOrShape(polygonType, "vertices", field -> field.getType().isArray());
        if (resolved != null) {
            POLYGON_VERTICES_FIELD_CACHE.put(polygonType, resolved);
        }
        return resolved;
    }

    private static UvFieldPair resolveVertexUvFields(Class<?> vertexType) {
        if (vertexType == null) {
            return null;
        }
        UvFieldPair cached = VERTEX_UV_FIELD_CACHE.get(vertexType);
        if (cached != null) {
            return cached;
        }

        // Only primitive float fields qualify, static ones included, since allDeclaredFields does
        // not filter them.
        List<Field> floatFields = new ArrayList<>();
        for (Field field : allDeclaredFields(vertexType)) {
            if (field.getType() == Float.TYPE) {
                floatFields.add(field);
            }
        }
        if (floatFields.isEmpty()) {
            return null;
        }

        // Fields literally named u and v win; otherwise u falls back to the first float field in
        // name order and v to the next different one. Example: float fields a, b, c with no u or v
        // give u=a, v=b; a single float field gives null.
        Field uField = findFloatFieldByName(floatFields, "u");
        Field vField = findFloatFieldByName(floatFields, "v");

        if (uField == null) {
            uField = floatFields.get(0);
        }
        // Also covers the case where the fallback u is the field named v, in which case another
        // field is taken for v.
        if (vField == null || vField == uField) {
            for (Field field : floatFields) {
                if (field != uField) {
                    vField = field;
                    break;
                }
            }
        }
        if (uField == null || vField == null || uField == vField) {
            return null;
        }

        UvFieldPair resolved = new UvFieldPair(uField, vField);
        VERTEX_UV_FIELD_CACHE.put(vertexType, resolved);
        return resolved;
    }

    private static Field findFloatFieldByName(List<Field> floatFields, String preferred) {
        if (floatFields == null || floatFields.isEmpty() || preferred == null || preferred.isEmpty()) {
            return null;
        }
        for (Field field : floatFields) {
            if (preferred.equals(field.getName())) {
                return field;
            }
        }
        return null;
    }

    private static Field findBestChildrenField(ModelPart sample) {
        Field best = null;
        // Starting at 0 with a strict comparison means maps scoring 0 are never chosen, and on
        // ties the earlier field in name order wins.
        int bestScore = 0;
        // The declared type only filters to Map fields; the sample's runtime value decides the
        // score.
        for (Field field : allDeclaredFields(ModelPart.class)) {
            if (!Map.class.isAssignableFrom(field.getType())) {
                continue;
            }
            Object value = getFieldValue(sample, field);
            if (!(value instanceof Map<?, ?> map)) {
                continue;
            }
            // An empty map scores 1 and a non-empty map of strings to parts scores 3, so a
            // populated children map beats an empty one.
            int score = scoreChildrenMap(map);
            if (score > bestScore) {
                bestScore = score;
                best = field;
            }
        }
        return best;
    }

    private static Field findBestCubesField(ModelPart sample) {
        Field best = null;
        // Same scoring scheme as for children: empty list 1, list of cubes 3, anything else never
        // chosen.
        int bestScore = 0;
        for (Field field : allDeclaredFields(ModelPart.class)) {
            if (!List.class.isAssignableFrom(field.getType())) {
                continue;
            }
            Object value = getFieldValue(sample, field);
            if (!(value instanceof List<?> list)) {
                continue;
            }
            int score = scoreCubeList(list);
            if (score > bestScore) {
                bestScore = score;
                best = field;
            }
        }
        return best;
    }

    private static int scoreChildrenMap(Map<?, ?> map) {
        if (map == null) {
            return 0;
        }
        if (map.isEmpty()) {
            return 1;
        }
        return isChildrenMapShape(map, false) ? 3 : 0;
    }

    /**
     * Scoring passes allowEmpty false so empty maps are handled by their own lower score; readers
     * of an already chosen field pass true.
     */
    private static boolean isChildrenMapShape(Map<?, ?> map, boolean allowEmpty) {
        if (map == null) {
            return false;
        }
        if (map.isEmpty()) {
            return allowEmpty;
        }
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Object key = entry.getKey();
            Object value = entry.getValue();
            // Every key must be a String; null values are tolerated, any other value type rejects
            // the whole map.
            if (!(key instanceof String)) {
                return false;
            }
            if (value != null && !(value instanceof ModelPart)) {
                return false;
            }
        }
        return true;
    }

    private static int scoreCubeList(List<?> list) {
        if (list == null) {
            return 0;
        }
        if (list.isEmpty()) {
            return 1;
        }
        return isCubeListShape(list, false) ? 3 : 0;
    }

    private static boolean isCubeListShape(List<?> list, boolean allowEmpty) {
        if (list == null) {
            return false;
        }
        if (list.isEmpty()) {
            return allowEmpty;
        }
        // Null elements are skipped; one non-cube element rejects the list.
        for (Object value : list) {
            if (value == null) {
                continue;
            }
            if (!(value instanceof ModelPart.Cube)) {
                return false;
            }
        }
        return true;
    }

    @FunctionalInterface
    private interface FieldMatcher {
        boolean matches(Field field);
    }

    private record UvFieldPair(Field u, Field v) {
    }

    private static List<Field> allDeclaredFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        Class<?> cursor = type;
        // Walks from the class up to but excluding Object, sorting each level by name because
        // getDeclaredFields has no guaranteed order; the result is a stable subclass-first list
        // that includes static fields.
        while (cursor != null && cursor != Object.class) {
            Field[] declared = cursor.getDeclaredFields();
            Arrays.sort(declared, (a, b) -> a.getName().compareTo(b.getName()));
            for (Field field : declared) {
                // Fields that cannot be made accessible are dropped instead of failing the scan.
                Field accessible = makeAccessible(field);
                if (accessible != null) {
                    fields.add(accessible);
                }
            }
            cursor = cursor.getSuperclass();
        }
        return fields;
    }

    private static List<Field> getInstanceFields(Class<?> type) {
        List<Field> cached = INSTANCE_FIELDS_CACHE.get(type);
        if (cached != null) {
            return cached;
        }

        List<Field> fields = new ArrayList<>();
        Class<?> cursor = type;
        while (cursor != null && cursor != Object.class) {
            Field[] declared = cursor.getDeclaredFields();
            Arrays.sort(declared, (a, b) -> a.getName().compareTo(b.getName()));
            for (Field field : declared) {
                // Static and synthetic fields are skipped so the walk only follows per-object
                // state.
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                Field accessible = makeAccessible(field);
                if (accessible != null) {
                    fields.add(accessible);
                }
            }
            cursor = cursor.getSuperclass();
        }

        // The stored list is the one returned, shared by all callers for this class.
        INSTANCE_FIELDS_CACHE.put(type, fields);
        return fields;
    }

    private static Field resolveFieldByNameOrShape(Class<?> owner, String preferredName, FieldMatcher matcher) {
        Class<?> cursor = owner;
        while (cursor != null && cursor != Object.class) {
            Field[] declared = cursor.getDeclaredFields();
            Arrays.sort(declared, (a, b) -> a.getName().compareTo(b.getName()));
            for (Field field : declared) {
                // Two passes per class level: exact name first, then any field passing the
                // matcher. Because one class is finished before its superclass, a shape match in a
                // subclass beats a name match in a superclass.
                if (field.getName().equals(preferredName) && (matcher == null || matcher.matches(field))) {
                    Field accessible = makeAccessible(field);
                    if (accessible != null) {
                        return accessible;
                    }
                }
            }
            for (Field field : declared) {
                if (matcher == null || matcher.matches(field)) {
                    Field accessible = makeAccessible(field);
                    if (accessible != null) {
                        return accessible;
                    }
                }
            }
            cursor = cursor.getSuperclass();
        }
        return null;
    }

    private static Method findRootMethod(Class<?> owner) {
        Class<?> cursor = owner;
        while (cursor != null && cursor != Object.class) {
            // getDeclaredMethods has no fixed order, so the first qualifying method found at the
            // lowest class level is returned.
            for (Method method : cursor.getDeclaredMethods()) {
                if (!"root".equals(method.getName())) {
                    continue;
                }
                if (method.getParameterCount() != 0 || !ModelPart.class.isAssignableFrom(method.getReturnType())) {
                    continue;
                }
                // A failure to open the method still returns it; the later invoke may then throw,
                // which findRoot catches.
                try {
                    method.setAccessible(true);
                } catch (Exception ignored) {
                    // best effort
                }
                return method;
            }
            cursor = cursor.getSuperclass();
        }
        return null;
    }

    private static Object getFieldValue(Object owner, Field field) {
        if (owner == null || field == null) {
            return null;
        }
        // Only IllegalAccessException becomes null; other exceptions from Field.get, such as an
        // owner of the wrong type, propagate to the caller.
        try {
            return field.get(owner);
        } catch (IllegalAccessException ignored) {
            return null;
        }
    }

    private static Field makeAccessible(Field field) {
        if (field == null) {
            return null;
        }
        try {
            // setAccessible can throw under module access rules; returning null lets every caller
            // skip the field.
            field.setAccessible(true);
            return field;
        } catch (Exception ignored) {
            return null;
        }
    }
}
