/*
 * Turns a ModelPart tree into ExtractedNode records, depth first. convertRecursive copies a part's
 * pose values and cubes into a ChimerifyPart. It composes the part's world matrix from the
 * parent's, computes local and world bounds, and then recurses into the children that
 * ExtractionRootCollector resolves, attaching each result under its segment key. pathVisited holds
 * only the parts on the current ancestor chain, so a cycle yields null while a part shared by
 * separate branches is still converted.
 */
package net.beldavel.chimerify.core.framework.modelpart;

import java.util.Set;

import net.beldavel.chimerify.core.client.rig.RigBounds;
import net.beldavel.chimerify.core.client.rig.RigTransforms;
import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.beldavel.chimerify.core.extraction.ExtractionContext;
import net.beldavel.chimerify.core.extraction.ExtractionMathUtils;
import net.beldavel.chimerify.core.extraction.ExtractionRootCollector;
import net.beldavel.chimerify.core.framework.reflective.ModelPartReflectionHelper;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

public final class VanillaModelProcessor {

    /**
     * Parts whose depth exceeds this return null, so everything below that level is dropped from
     * the tree.
     */
    private static final int MAX_DEPTH = 10;

    private VanillaModelProcessor() {
    }

    public static ExtractionContext.ExtractedNode convertRecursive(
            ModelPart modelPart,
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
        // A null result makes the calling level skip this child rather than fail.
        if (modelPart == null || depth > MAX_DEPTH) {
            return null;
        }
        // add returns false when this part is already an ancestor on the current path, which stops
        // a cyclic tree from recursing forever.
        if (!pathVisited.add(modelPart)) {
            return null;
        }
        try {
            ChimerifyPart part = new ChimerifyPart(partPath, entityType, texture);
            part.setSourcePath(partPath);
            part.setParentSourcePath(parentPath);
            // When there is no original name, the full path stands in for it, and that value then
            // also becomes displayName and partName.
            part.setOriginalName(originalName != null ? originalName : partPath);
            part.setDisplayName(part.getOriginalName());
            part.setLastSegment(deriveLastSegment(partPath));
            part.setRawChildKey(rawChildKey);
            part.setChildIndex(childIndex);
            part.setStructuralPath(structuralPath);
            part.partName = part.getOriginalName();

            // These are the same fields composeWorldTransform reads, so the stored base pose
            // matches the matrix built below.
            part.basePivotX = modelPart.f_104200_;
            part.basePivotY = modelPart.f_104201_;
            part.basePivotZ = modelPart.f_104202_;

            part.scaleX = modelPart.f_233553_;
            part.scaleY = modelPart.f_233554_;
            part.scaleZ = modelPart.f_233555_;
            part.baseRotX = modelPart.f_104203_;
            part.baseRotY = modelPart.f_104204_;
            part.baseRotZ = modelPart.f_104205_;

            addCubes(part, modelPart);

            // This matrix becomes each child's parentWorld, so every descendant's matrix has all
            // of its ancestors' transforms applied in order.
            Matrix4f worldTransform = composeWorldTransform(parentWorld, modelPart);
            RigBounds localBounds = ExtractionMathUtils.computeLocalBounds(part);
            RigBounds worldBounds = localBounds.transformed(worldTransform);

            // Children with a null or empty segment or a null part are skipped, so no path ends in
            // a bare slash.
            for (ExtractionRootCollector.ResolvedChild childEntry :
                    ExtractionRootCollector.resolveChildren(modelPart, depth + 1)) {
                String childKey = childEntry.segment();
                if (childKey == null || childKey.isEmpty() || childEntry.part() == null) {
                    continue;
                }
                // For example, "body" and "head" give "body/head", and deriveLastSegment later
                // turns that back into "head".
                String childPath = partPath + "/" + childKey;
                // The structural flag only accumulates: once an ancestor or a resolver fallback
                // sets it, every deeper node gets true.
                ExtractionContext.ExtractedNode childNode = convertRecursive(
                        childEntry.part(),
                        childPath,
                        partPath,
                        childEntry.rawKey() != null ? childEntry.rawKey() : childKey,
                        childEntry.rawKey(),
                        childEntry.index(),
                        structuralPath || childEntry.structuralFallback(),
                        entityType,
                        texture,
                        depth + 1,
                        worldTransform,
                        pathVisited
                );
                // A later child with the same key replaces the earlier one in the map.
                if (childNode != null && childNode.part() != null) {
                    part.children.put(childKey, childNode.part());
                }
            }

            ExtractionContext.ExtractionMetadata metadata = new ExtractionContext.ExtractionMetadata(
                    part.getSourcePath(),
                    part.getParentSourcePath(),
                    part.getOriginalName(),
                    part.getRawChildKey(),
                    part.getChildIndex(),
                    part.isStructuralPath(),
                    part.isSyntheticNode(),
                    part.isSyntheticEdge()
            );

            // The stored copy is a separate instance from the matrix handed to the children as
            // parentWorld.
            return new ExtractionContext.ExtractedNode(
                    part,
                    new Matrix4f(worldTransform),
                    localBounds,
                    worldBounds,
                    metadata
            );
        } finally {
            // Removing the part on exit, including after an exception, keeps pathVisited limited
            // to the live ancestor chain.
            pathVisited.remove(modelPart);
        }
    }

    /**
     * The parent is copied first, so the caller's matrix is never changed; scaling is applied
     * after translation and rotation, and only when some axis differs from 1.
     */
    public static Matrix4f composeWorldTransform(Matrix4f parent, ModelPart part) {
        Matrix4f out = new Matrix4f(parent);
        RigTransforms.applyPartTransform(
                out,
                part.f_104200_,
                part.f_104201_,
                part.f_104202_,
                part.f_104203_,
                part.f_104204_,
                part.f_104205_
        );
        if (part.f_233553_ != 1.0F || part.f_233554_ != 1.0F || part.f_233555_ != 1.0F) {
            out.scale(part.f_233553_, part.f_233554_, part.f_233555_);
        }
        return out;
    }

    /**
     * Each min/max array is read as three minimums followed by three maximums, so a cube from min
     * 0 to max 4 gets size 4; cubes without that data are skipped.
     */
    public static void addCubes(ChimerifyPart out, ModelPart source) {
        for (ModelPart.Cube cube : ModelPartReflectionHelper.getCubes(source)) {
            float[] minMax = ModelPartReflectionHelper.extractCubeMinMax(cube);
            if (minMax == null) {
                continue;
            }

            float originX = minMax[0];
            float originY = minMax[1];
            float originZ = minMax[2];
            float sizeX = minMax[3] - minMax[0];
            float sizeY = minMax[4] - minMax[1];
            float sizeZ = minMax[5] - minMax[2];

            float[] uv = resolveCubeUv(cube);
            ChimerifyPart.CubeDefinition def = new ChimerifyPart.CubeDefinition(
                    originX, originY, originZ,
                    sizeX, sizeY, sizeZ,
                    uv[0], uv[1]
            );

            float[][] faceUVs = ModelPartReflectionHelper.getFaceUVs(cube);
            // Per-face UVs are attached only when all six faces have at least four values, and
            // they are copied into a new array.
            if (isCompleteFaceUvs(faceUVs)) {
                def.faceUVs = copyFaceUvs(faceUVs);
            }

            out.cubes.add(def);
        }
    }

    /**
     * Takes the smallest u and the smallest v over all faces, so faces starting at (16,8) and
     * (8,16) give (8,8); with no usable face it falls back to (0,0).
     */
    private static float[] resolveCubeUv(ModelPart.Cube cube) {
        float[][] faces = ModelPartReflectionHelper.getFaceUVs(cube);
        float minU = Float.POSITIVE_INFINITY;
        float minV = Float.POSITIVE_INFINITY;
        if (faces != null) {
            for (float[] face : faces) {
                if (face != null && face.length >= 2) {
                    minU = Math.min(minU, face[0]);
                    minV = Math.min(minV, face[1]);
                }
            }
        }
        if (!Float.isFinite(minU) || !Float.isFinite(minV)) {
            return new float[]{0.0F, 0.0F};
        }
        return new float[]{minU, minV};
    }

    private static boolean isCompleteFaceUvs(float[][] faceUVs) {
        if (faceUVs == null || faceUVs.length < 6) {
            return false;
        }
        for (int i = 0; i < 6; i++) {
            if (faceUVs[i] == null || faceUVs[i].length < 4) {
                return false;
            }
        }
        return true;
    }

    private static float[][] copyFaceUvs(float[][] source) {
        float[][] out = new float[6][4];
        for (int i = 0; i < 6; i++) {
            out[i][0] = source[i][0];
            out[i][1] = source[i][1];
            out[i][2] = source[i][2];
            out[i][3] = source[i][3];
        }
        return out;
    }

    /**
     * Backslashes count as separators. A path with no slash, or one ending in a slash, comes back
     * whole, so "a\b" gives "b" but "a/" gives "a/".
     */
    private static String deriveLastSegment(String path) {
        if (path == null || path.isEmpty()) {
            return "";
        }
        String normalized = path.replace('\\', '/');
        int slash = normalized.lastIndexOf('/');
        if (slash < 0 || slash >= normalized.length() - 1) {
            return normalized;
        }
        return normalized.substring(slash + 1);
    }
}
