/*
 * Groups parts by key into added, removed and unchanged maps and reports the size of each.
 */
package net.beldavel.chimerify.core.gameplay.chimera;

import java.util.Map;

import net.beldavel.chimerify.core.data.ChimerifyPart;

public record MutationChangeSet(
        Map<String, ChimerifyPart> addedParts,
        Map<String, ChimerifyPart> removedParts,
        Map<String, ChimerifyPart> unchangedParts
) {

    public int getAddedCount() {
        return addedParts.size();
    }

    public int getRemovedCount() {
        return removedParts.size();
    }

    public int getUnchangedCount() {
        return unchangedParts.size();
    }

    /**
     * Unchanged parts are ignored here, so a set with only unchanged entries still counts as
     * empty.
     */
    public boolean isEmpty() {
        return addedParts.isEmpty() && removedParts.isEmpty();
    }
}
