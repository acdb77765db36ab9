/*
 * Bundles the root part nodes produced by one extraction backend.
 */
package net.beldavel.chimerify.api.integration;

import java.util.List;

public record ExtractedPartGraph(
        String backendId,
        String frameworkName,
        List<ExtractedPartNode> roots
) {
    public ExtractedPartGraph {
        backendId = backendId != null ? backendId : "";
        // Runs after backendId is defaulted, so if both are null, both become empty strings.
        frameworkName = frameworkName != null ? frameworkName : backendId;
        roots = roots != null ? List.copyOf(roots) : List.of();
    }

    public boolean isEmpty() {
        return roots.isEmpty();
    }
}
