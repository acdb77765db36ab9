/*
 * Exposes VanillaModelProcessor through the generic ModelTreeExtractor interface for ModelPart
 * trees. Every argument is passed through unchanged, so callers of the interface get the same
 * recursion, depth limit and cycle handling.
 */
package net.beldavel.chimerify.core.framework.modelpart;

import java.util.Set;

import net.beldavel.chimerify.core.extraction.ExtractionContext;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

public final class VanillaTreeExtractor implements ModelTreeExtractor<ModelPart> {

    /**
     * The children are still converted by VanillaModelProcessor itself, not through this adapter.
     */
    @Override
    public ExtractionContext.ExtractedNode convertRecursive(
            ModelPart node,
            String partPath,
            String parentPath,
            String originalName,
            String rawChildKey,
            int childIndex,
            boolean structuralPath,
            ResourceLocation entityType,
            ResourceLocation texture,
            int depth,
            Matrix4f parentWorld,
            Set<ModelPart> pathVisited
    ) {
        return VanillaModelProcessor.convertRecursive(
                node,
                partPath,
                parentPath,
                originalName,
                rawChildKey,
                childIndex,
                structuralPath,
                entityType,
                texture,
                depth,
                parentWorld,
                pathVisited
        );
    }
}
