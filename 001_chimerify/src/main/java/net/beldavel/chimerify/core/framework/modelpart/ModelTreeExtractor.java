/*
 * Converts one node of a model tree and its subtree into an ExtractedNode, given its path, naming,
 * child index, depth, entity type, texture, the parent's world matrix and a set of already visited
 * nodes.
 */
package net.beldavel.chimerify.core.framework.modelpart;

import java.util.Set;

import net.beldavel.chimerify.core.extraction.ExtractionContext;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

public interface ModelTreeExtractor<TNode> {
    ExtractionContext.ExtractedNode convertRecursive(
            TNode node,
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
            Set<TNode> visited
    );
}
