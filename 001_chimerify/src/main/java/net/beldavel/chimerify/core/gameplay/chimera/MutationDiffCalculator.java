/*
 * Flattens two draft part trees into maps keyed by slash-joined paths, then sorts every path into
 * added, removed or unchanged parts of a MutationChangeSet. A root's path comes from its source
 * path, then its part name, and only then its map key, so a root keeps the same path even when its
 * key in the draft changes. A path present in both drafts but holding a different part is reported
 * twice: the old part as removed and the new part as added. flattenTree and isSameMutationPart are
 * public and are also used on their own, for example by the timing calculator.
 */
package net.beldavel.chimerify.core.gameplay.chimera;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.beldavel.chimerify.core.data.ChimerifyPart;

/**
 * Pure diff logic for mutation loadouts. A change exists only when a path is
 * missing, newly added, or a different part at the same stable path.
 */
public class MutationDiffCalculator {

    /**
     * Either draft may be null, since flattenTree turns null into an empty map; a null old draft
     * therefore reports every new path as added.
     */
    public static MutationChangeSet calculateDiff(Map<String, ChimerifyPart> oldDraft,
                                                  Map<String, ChimerifyPart> newDraft) {
        Map<String, ChimerifyPart> oldFlattened = flattenTree(oldDraft);
        Map<String, ChimerifyPart> newFlattened = flattenTree(newDraft);

        Map<String, ChimerifyPart> added = new HashMap<>();
        Map<String, ChimerifyPart> removed = new HashMap<>();
        Map<String, ChimerifyPart> unchanged = new HashMap<>();

        for (Map.Entry<String, ChimerifyPart> entry : newFlattened.entrySet()) {
            String path = entry.getKey();
            ChimerifyPart newPart = entry.getValue();

            if (!oldFlattened.containsKey(path)) {
                added.put(path, newPart);
            } else {
                ChimerifyPart oldPart = oldFlattened.get(path);
                if (isSameMutationPart(oldPart, newPart)) {
                    unchanged.put(path, newPart);
                } else {
                    // Replacement example: "wolf/head" held part A and now holds part B, so
                    // removed gets A, added gets B, and unchanged has no entry for that path.
                    removed.put(path, oldPart);
                    added.put(path, newPart);
                }
            }
        }

        // This pass only has to find paths that vanished, because paths present in both drafts
        // were already classified in the loop above.
        for (Map.Entry<String, ChimerifyPart> entry : oldFlattened.entrySet()) {
            String path = entry.getKey();
            if (!newFlattened.containsKey(path)) {
                removed.put(path, entry.getValue());
            }
        }

        return new MutationChangeSet(added, removed, unchanged);
    }

    /**
     * Two roots or children that resolve to the same path share one HashMap entry, so only the
     * part written last for that path survives.
     */
    public static Map<String, ChimerifyPart> flattenTree(Map<String, ChimerifyPart> draft) {
        Map<String, ChimerifyPart> flattened = new HashMap<>();
        if (draft == null) return flattened;

        for (Map.Entry<String, ChimerifyPart> entry : draft.entrySet()) {
            String rootPath = resolveStableRootPath(entry.getKey(), entry.getValue());
            flattenRecursive(flattened, rootPath, entry.getValue());
        }
        return flattened;
    }

    private static void flattenRecursive(Map<String, ChimerifyPart> result,
                                         String currentPath,
                                         ChimerifyPart part) {
        // A null child is skipped together with its whole subtree.
        if (part == null) return;
        result.put(currentPath, part);
        if (part.children != null) {
            for (Map.Entry<String, ChimerifyPart> childEntry : part.children.entrySet()) {
                // Child paths use the children map keys, not source paths: root "wolf" with child
                // "head" holding child "ear" yields "wolf", "wolf/head" and "wolf/head/ear".
                String childPath = currentPath + "/" + childEntry.getKey();
                flattenRecursive(result, childPath, childEntry.getValue());
            }
        }
    }

    /**
     * Order of preference is a non-empty source path, then a non-empty part name, then the map
     * key, and "root" when the part gives nothing and the key is null.
     */
    private static String resolveStableRootPath(String mapKey, ChimerifyPart part) {
        if (part != null) {
            String sourcePath = part.getSourcePath();
            if (sourcePath != null && !sourcePath.isEmpty()) return sourcePath;
            String partName = part.partName;
            if (partName != null && !partName.isEmpty()) return partName;
        }
        return mapKey != null ? mapKey : "root";
    }

    /**
     * Only entity type, source path, original name and element tag are compared; size, pivot,
     * rotation, scale and children are ignored, so moving or resizing a part at the same path
     * counts as unchanged.
     */
    public static boolean isSameMutationPart(ChimerifyPart oldPart, ChimerifyPart newPart) {
        if (oldPart == newPart) return true;
        if (oldPart == null || newPart == null) return false;
        return Objects.equals(oldPart.entityType, newPart.entityType)
                && Objects.equals(oldPart.getSourcePath(), newPart.getSourcePath())
                && Objects.equals(oldPart.getOriginalName(), newPart.getOriginalName())
                && Objects.equals(oldPart.elementTag, newPart.elementTag);
    }
}
