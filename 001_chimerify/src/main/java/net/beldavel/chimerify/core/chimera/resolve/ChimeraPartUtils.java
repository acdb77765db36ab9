/*
 * Static shortcuts that forward root body lookups to ChimeraPartResolvers.
 */
package net.beldavel.chimerify.core.chimera.resolve;

import java.util.Collection;
import java.util.Map;

import javax.annotation.Nullable;

import net.beldavel.chimerify.core.data.ChimerifyPart;

/**
 * Delegates to ChimeraPartResolvers.
 */
public final class ChimeraPartUtils {
    private ChimeraPartUtils() {
    }

    @Nullable
    public static ChimerifyPart resolveRootBody(Collection<ChimerifyPart> parts) {
        return ChimeraPartResolvers.resolveRootBody(parts);
    }

    @Nullable
    public static ChimerifyPart resolveRootBody(Map<String, ChimerifyPart> partsMap) {
        // A null or empty map returns null before any call reaches the resolver.
        if (partsMap == null || partsMap.isEmpty()) {
            return null;
        }
        return resolveRootBody(partsMap.values());
    }
}
