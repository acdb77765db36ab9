/*
 * Finds a ModelPart inside a model object from a name or slash-separated path. Three strategies
 * are tried in order, and the first hit wins: a path under a stable root from RuntimeRigLibrary,
 * an exact ModelPart field name, and a path whose first segment is a field name and whose later
 * segments follow children maps. ModelPart fields are gathered per class by reflection, made
 * accessible and cached in a synchronized weak map, so getModelPartFromField can read them later.
 */
package net.beldavel.chimerify.core.client.render;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.beldavel.chimerify.core.client.rig.RuntimeRigLibrary;
import net.beldavel.chimerify.core.extraction.ExtractionRootCollector;
import net.beldavel.chimerify.core.framework.reflective.ModelPartReflectionHelper;
import net.minecraft.client.model.geom.ModelPart;

import org.slf4j.Logger;

public final class ModelPartSearchUtils {
    private static final Logger LOGGER = LogUtils.getLogger();

    private ModelPartSearchUtils() {}

    /**
     * Returns null for a null model or an empty name, and logs a warning when all three strategies
     * fail.
     */
    public static ModelPart getModelPartByName(Object model, String name, List<Field> fields) {
        if (name == null || name.isEmpty() || model == null) return null;

        String modelClass = model.getClass().getSimpleName();
        LOGGER.debug("[Chimerify] Searching for Vanilla part: '{}' in model: {}", name, modelClass);

        // Backslashes become slashes for both path strategies; for example, "body\arm" becomes
        // "body/arm". The field-name check still uses the raw name.
        String normalized = name.replace('\\', '/');
        ModelPart stablePath = resolveModelPartByStablePath(model, normalized);
        if (stablePath != null) {
            LOGGER.debug("[Chimerify] FOUND stable path: '{}' in model: {}", normalized, modelClass);
            return stablePath;
        }

        for (Field field : fields) {
            if (field.getName().equals(name)) {
                ModelPart found = getModelPartFromField(model, field);
                if (found != null) {
                    LOGGER.debug("[Chimerify] FOUND exact name: '{}' in model: {}", name, modelClass);
                    return found;
                }
            }
        }

        ModelPart byPath = resolveModelPartByPath(model, normalized, fields);
        if (byPath != null) {
            LOGGER.debug("[Chimerify] FOUND exact path: '{}' in model: {}", normalized, modelClass);
            return byPath;
        }

        LOGGER.warn("[Chimerify] NOT FOUND: '{}' in model: {}", name, modelClass);
        return null;
    }

    /**
     * The longest stable root id that equals the path or prefixes it at a slash wins. For example,
     * with roots "body" and "body/arm", the path "body/arm/hand" picks "body/arm" and walks the
     * tail "hand".
     */
    private static ModelPart resolveModelPartByStablePath(Object model, String path) {
        if (model == null || path == null || path.isEmpty()) return null;

        java.util.List<RuntimeRigLibrary.ModelPartRootCandidate> roots = RuntimeRigLibrary.collectStableRoots(model);
        if (roots.isEmpty()) return null;

        RuntimeRigLibrary.ModelPartRootCandidate bestRoot = null;
        int bestPrefixLength = -1;
        for (RuntimeRigLibrary.ModelPartRootCandidate root : roots) {
            // Roots with no part or no id are skipped instead of stopping the search.
            if (root == null || root.part() == null || root.stableRootId() == null || root.stableRootId().isEmpty()) continue;
            String rootId = root.stableRootId().replace('\\', '/');
            if (path.equals(rootId) && rootId.length() > bestPrefixLength) {
                bestRoot = root;
                bestPrefixLength = rootId.length();
                continue;
            }
            if (path.startsWith(rootId + "/") && rootId.length() > bestPrefixLength) {
                bestRoot = root;
                bestPrefixLength = rootId.length();
            }
        }
        if (bestRoot == null) return null;

        String rootId = bestRoot.stableRootId().replace('\\', '/');
        if (path.equals(rootId)) return bestRoot.part();

        String tail = path.substring(rootId.length());
        if (tail.startsWith("/")) tail = tail.substring(1);
        if (tail.isEmpty()) return bestRoot.part();

        // Splitting on one or more slashes turns "a//b" into the segments "a" and "b".
        String[] segments = tail.split("/+");
        return walkStableChildrenPath(bestRoot.part(), segments);
    }

    /**
     * Each segment is first looked up as a child key. A missing segment fails the walk unless the
     * structural-index fallback finds a child.
     */
    private static ModelPart walkStableChildrenPath(ModelPart start, String[] segments) {
        ModelPart current = start;
        for (String segment : segments) {
            if (current == null || segment == null || segment.isEmpty()) return null;
            Map<String, ModelPart> children = ModelPartReflectionHelper.getChildren(current);
            ModelPart next = children.get(segment);
            // For a structural segment, the number after "_i" picks the child at that position
            // among non-null entries, in the order sortedModelPartEntries gives; for example,
            // "_i2" picks the third non-null child.
            if (next == null && ExtractionRootCollector.isStructuralSegment(segment)) {
                Integer structuralIndex = parseStructuralIndex(segment);
                if (structuralIndex != null) {
                    java.util.List<java.util.Map.Entry<String, ModelPart>> sorted = ExtractionRootCollector.sortedModelPartEntries(children);
                    int liveIndex = 0;
                    for (java.util.Map.Entry<String, ModelPart> entry : sorted) {
                        if (entry.getValue() == null) continue;
                        if (liveIndex == structuralIndex) {
                            next = entry.getValue();
                            break;
                        }
                        liveIndex++;
                    }
                }
            }
            if (next == null) return null;
            current = next;
        }
        return current;
    }

    /**
     * Parses the text after the first "_i" as an integer; "x_i3" gives 3, while "x_i" and "x_i3a"
     * give null.
     */
    private static Integer parseStructuralIndex(String segment) {
        if (segment == null) return null;
        int marker = segment.indexOf("_i");
        if (marker < 0 || marker + 2 >= segment.length()) return null;
        try {
            return Integer.parseInt(segment.substring(marker + 2));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * A path consisting only of slashes, such as "/", splits into no segments and returns null.
     * Each field named like the first segment is tried in turn until one walk succeeds.
     */
    private static ModelPart resolveModelPartByPath(Object model, String path, List<Field> fields) {
        String[] segments = path.split("/+");
        if (segments.length == 0) return null;
        for (Field field : fields) {
            if (!field.getName().equals(segments[0])) continue;
            ModelPart top = getModelPartFromField(model, field);
            if (top == null) continue;
            ModelPart found = walkChildrenPath(top, segments, 1);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * A path with one segment returns start itself. A missing child at any step, including the
     * last, makes the result null.
     */
    private static ModelPart walkChildrenPath(ModelPart start, String[] segments, int fromIndex) {
        ModelPart current = start;
        for (int i = fromIndex; i < segments.length; i++) {
            if (current == null) return null;
            Map<String, ModelPart> children = ModelPartReflectionHelper.getChildren(current);
            current = children.get(segments[i]);
        }
        return current;
    }

    // Cache of ModelPart-typed fields per model class
    private static final Map<Class<?>, List<Field>> MODEL_PART_FIELDS_CACHE = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Collects only fields whose declared type is exactly ModelPart, with subclass fields before
     * superclass ones. The cached list is shared among callers, and two threads may both build it
     * for the same class.
     */
    public static List<Field> getModelPartFields(Class<?> clazz) {
        List<Field> cached = MODEL_PART_FIELDS_CACHE.get(clazz);
        if (cached != null) return cached;

        List<Field> fields = new ArrayList<>();
        Class<?> current = clazz;
        while (current != null && current != Object.class) {
            for (Field field : current.getDeclaredFields()) {
                if (field.getType() == ModelPart.class) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
            current = current.getSuperclass();
        }
        MODEL_PART_FIELDS_CACHE.put(clazz, fields);
        return fields;
    }

    /**
     * Returns null when the field cannot be read or does not hold a ModelPart.
     */
    public static ModelPart getModelPartFromField(Object model, Field field) {
        try {
            return (ModelPart) field.get(model);
        } catch (IllegalAccessException | ClassCastException e) {
            return null;
        }
    }
}
