/*
 * One node of an extracted part tree: paths, names, sibling position, flags, transform, cubes and
 * children.
 */
package net.beldavel.chimerify.api.integration;

import java.util.List;

public record ExtractedPartNode(
        String stablePath,
        String parentPath,
        String originalName,
        String rawChildKey,
        int childIndex,
        boolean structuralPath,
        boolean syntheticNode,
        boolean syntheticEdge,
        PartTransform transform,
        List<ExtractedPartCube> cubes,
        List<ExtractedPartNode> children
) {
    public ExtractedPartNode {
        stablePath = stablePath != null ? stablePath : "";
        parentPath = parentPath != null ? parentPath : "";
        originalName = originalName != null ? originalName : "";
        rawChildKey = rawChildKey != null ? rawChildKey : "";
        // Indices below -1 clamp to -1, so -5 becomes -1, while -1 and above are kept.
        childIndex = Math.max(-1, childIndex);
        transform = transform != null ? transform : PartTransform.identity();
        cubes = cubes != null ? List.copyOf(cubes) : List.of();
        // Cubes and children become unmodifiable copies, so later changes to the caller's lists do
        // not reach the node.
        children = children != null ? List.copyOf(children) : List.of();
    }
}
