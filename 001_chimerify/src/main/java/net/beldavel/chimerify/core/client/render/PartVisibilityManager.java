/*
 * Toggles f_104207_ on model parts, optionally across their whole child tree, while recording each
 * touched part's earlier value in a caller-owned map. restoreVisibility later writes those
 * recorded values back, so callers pass the same map to every set call and then to the restore
 * call.
 */
package net.beldavel.chimerify.core.client.render;

import java.util.Map;

import net.beldavel.chimerify.core.framework.reflective.ModelPartReflectionHelper;
import net.minecraft.client.model.geom.ModelPart;

public final class PartVisibilityManager {
    private PartVisibilityManager() {
    }

    public static void setVisibleRecursive(
            ModelPart part,
            boolean visible,
            Map<ModelPart, Boolean> original
    ) {
        if (part == null || original == null) {
            return;
        }

        // Only the first value seen is kept. Hiding and later showing the same part within one
        // session therefore still restores the value it had before either call.
        if (!original.containsKey(part)) {
            original.put(part, part.f_104207_);
        }

        part.f_104207_ = visible;

        for (ModelPart child : ModelPartReflectionHelper.getChildren(part).values()) {
            setVisibleRecursive(child, visible, original);
        }
    }

    /**
     * Same as setVisibleRecursive but leaves the children's f_104207_ untouched.
     */
    public static void setVisibleDirectOnly(
            ModelPart part,
            boolean visible,
            Map<ModelPart, Boolean> original
    ) {
        if (part == null || original == null) {
            return;
        }

        if (!original.containsKey(part)) {
            original.put(part, part.f_104207_);
        }

        part.f_104207_ = visible;
    }

    public static void restoreVisibility(Map<ModelPart, Boolean> original) {
        if (original == null) {
            return;
        }

        for (Map.Entry<ModelPart, Boolean> entry : original.entrySet()) {
            if (entry.getKey() != null) {
                // A null recorded value restores as false.
                entry.getKey().f_104207_ = entry.getValue() != null && entry.getValue();
            }
        }
    }
}
