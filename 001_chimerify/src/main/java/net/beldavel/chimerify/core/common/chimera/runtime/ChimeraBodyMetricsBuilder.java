/*
 * Derives a Chimera's body metrics from its part tree by pushing every cube corner through each
 * part's world matrix and growing axis-aligned boxes. build makes three walks: an unposed one over
 * the whole tree for height and top, one over the root part's own cubes for the footprint, and a
 * posed one that records a hit volume for each part with cubes. A posed search for the camera
 * anchor's matrix then places the eye. Dividing model units by 16 gives block units.
 */
package net.beldavel.chimerify.core.common.chimera.runtime;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.beldavel.chimerify.core.gameplay.chimera.ChimeraStructureValidator;
import net.beldavel.chimerify.core.util.transform.ChimeraTransformUtils;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class ChimeraBodyMetricsBuilder {
    /**
     * Subtracted from the raw height in blocks; it is one sixteenth of a block, so a model 28
     * units tall (1.75) gets a 1.6875 hitbox.
     */
    private static final float HITBOX_TOP_TRIM = 0.0625F;

    /**
     * Returns empty() when there are no active parts, no root, or no cube corners under the root.
     * activeParts is only checked for emptiness, and cameraAnchor may be null.
     */
    public static ChimeraBodyMetrics build(Map<String, ChimerifyPart> activeParts,
                                           ChimerifyPart assemblyRoot,
                                           ChimerifyPart cameraAnchor) {
        if (activeParts == null || activeParts.isEmpty() || assemblyRoot == null) {
            return ChimeraBodyMetrics.empty();
        }

        Bounds baseBounds = new Bounds();
        // Unposed walk with runtime attachments included; it gives the overall height and the top
        // used by the visual and eye offsets.
        calculateBoundsMatrixRecursive(assemblyRoot, new Matrix4f(), baseBounds, new HashSet<>(), false, null, true);

        Bounds bodyBounds = new Bounds();
        // Uses only the root part's own cubes, so limbs do not widen the footprint.
        calculatePartOnlyBounds(assemblyRoot, new Matrix4f(), bodyBounds);

        Bounds posedBounds = new Bounds();
        List<ChimeraHitVolume> hitVolumes = new ArrayList<>();
        calculateBoundsMatrixRecursive(assemblyRoot, new Matrix4f(), posedBounds, new HashSet<>(), true, hitVolumes, true);

        if (baseBounds.isEmpty()) {
            return ChimeraBodyMetrics.empty();
        }

        // A root with no cubes of its own borrows the whole-tree bounds for its footprint.
        if (bodyBounds.isEmpty()) {
            bodyBounds = baseBounds;
        }

        float bodyCenterX = (bodyBounds.minX + bodyBounds.maxX) / 2.0F;
        float bodyCenterZ = (bodyBounds.minZ + bodyBounds.maxZ) / 2.0F;

        // The footprint is a square sized by the larger horizontal span, never below 0.1: root
        // cubes from X -4 to 4 and Z -6 to 6 give 0.5 and 0.75, so a 0.75 square running from
        // -0.375 to 0.375.
        float bodyWidth = (bodyBounds.maxX - bodyBounds.minX) / 16.0F;
        float bodyDepth = (bodyBounds.maxZ - bodyBounds.minZ) / 16.0F;
        float squareSize = Math.max(0.1F, Math.max(bodyWidth, bodyDepth));
        float halfSquareSize = squareSize / 2.0F;

        float physicsMinX = -halfSquareSize;
        float physicsMaxX = halfSquareSize;
        float physicsMinZ = -halfSquareSize;
        float physicsMaxZ = halfSquareSize;
        float rawHeight = (baseBounds.maxY - baseBounds.minY) / 16.0F;
        float height = Math.max(0.1F, rawHeight - HITBOX_TOP_TRIM);
        float physicsMinY = 0.0F;
        float physicsMaxY = height;
        float width = squareSize;
        // Shifts the model so that the root body's horizontal centre sits over the entity origin;
        // a body centred at X 2 gives -0.125.
        float visualOffsetX = -bodyCenterX / 16.0F;
        float visualOffsetZ = -bodyCenterZ / 16.0F;
        float visualOffsetY = baseBounds.maxY / 16.0F;
        // Step height is a third of the height but at least 0.6: a height of 1.6875 gives 0.6, and
        // a body 3.0 tall gives 1.0.
        float stepHeight = Math.max(0.6F, height / 3.0F);

        float eyeHeight = 1.62F;
        Vec3 cameraOffset = Vec3.f_82478_;
        if (cameraAnchor != null) {
            // Takes the posed matrix of the anchor as reached from the root. If the anchor is not
            // in that tree, the search gives null and the anchor's own final matrix is used on its
            // own.
            Matrix4f anchorWorldM = findPartWorldMatrix(assemblyRoot, cameraAnchor, new Matrix4f(), new HashSet<>(), true);
            if (anchorWorldM == null)
                anchorWorldM = ChimeraTransformUtils.buildFinalMatrix(cameraAnchor);

            float headMinY = 0.0F;
            float headSumX = 0.0F;
            float headSumZ = 0.0F;
            int cubeCount = 0;
            // Places the eye in anchor-local units: the mean of the cube centres on X and Z, and
            // six units above the lowest cube originY on Y. That lowest value is capped at 0
            // because headMinY starts there, so originY -8 gives -2, and no cubes give (0, 6, 0).
            for (ChimerifyPart.CubeDefinition cube : cameraAnchor.cubes) {
                headMinY = Math.min(headMinY, cube.originY);
                headSumX += cube.originX + cube.sizeX / 2.0F;
                headSumZ += cube.originZ + cube.sizeZ / 2.0F;
                cubeCount++;
            }
            float localEyeX = cubeCount > 0 ? headSumX / cubeCount : 0.0F;
            float localEyeZ = cubeCount > 0 ? headSumZ / cubeCount : 0.0F;
            float localEyeY = headMinY + 6.0F;
            Vector3f eyeWorld = new Vector3f(localEyeX, localEyeY, localEyeZ).mulProject(anchorWorldM);

            // Eye height is the distance in blocks from the unposed top down to the posed eye; a
            // top at 24 and an eye at 4 give 1.25.
            eyeHeight = (baseBounds.maxY - eyeWorld.y()) / 16.0F;
            cameraOffset = new Vec3(eyeWorld.x() / 16.0D + visualOffsetX, eyeHeight, eyeWorld.z() / 16.0D + visualOffsetZ);
        } else {
            cameraOffset = new Vec3(0.0D, eyeHeight, 0.0D);
        }

        // Eye height is held between 0.1 and the body height; an eye at 2.0 on a 1.6875 body
        // becomes 1.6875, and the middle coordinate of the camera offset is replaced to match.
        float clampedEyeHeight = Math.max(0.1F, Math.min(eyeHeight, height));
        if (Math.abs(cameraOffset.f_82480_ - clampedEyeHeight) > 0.0001D) {
            cameraOffset = new Vec3(cameraOffset.f_82479_, clampedEyeHeight, cameraOffset.f_82481_);
        }

        // The bounds centre is half the trimmed height, and the movement offset is always the Vec3
        // constant f_82478_.
        return new ChimeraBodyMetrics(
                Math.max(0.1F, width),
                Math.max(0.1F, height),
                clampedEyeHeight,
                physicsMinX,
                physicsMaxX,
                physicsMinY,
                physicsMaxY,
                physicsMinZ,
                physicsMaxZ,
                stepHeight,
                new Vec3(visualOffsetX, visualOffsetY, visualOffsetZ),
                cameraOffset,
                Vec3.f_82478_,
                new Vec3(0.0D, height / 2.0D, 0.0D),
                hitVolumes
        );
    }

    private static void calculatePartOnlyBounds(ChimerifyPart part, Matrix4f parentMatrix, Bounds bounds) {
        if (part == null) {
            return;
        }

        Matrix4f worldMatrix = ChimeraTransformUtils.applyPartTransformRecursive(parentMatrix, part, false);

        for (ChimerifyPart.CubeDefinition cube : part.cubes) {
            float x1 = cube.originX;
            float x2 = cube.originX + cube.sizeX;
            float y1 = cube.originY;
            float y2 = cube.originY + cube.sizeY;
            float z1 = cube.originZ;
            float z2 = cube.originZ + cube.sizeZ;

            // All eight corners are needed because, once a cube is rotated, any of its corners can
            // be the extreme point on a world axis.
            transformAndInclude(bounds, worldMatrix, x1, y1, z1);
            transformAndInclude(bounds, worldMatrix, x1, y1, z2);
            transformAndInclude(bounds, worldMatrix, x1, y2, z1);
            transformAndInclude(bounds, worldMatrix, x1, y2, z2);
            transformAndInclude(bounds, worldMatrix, x2, y1, z1);
            transformAndInclude(bounds, worldMatrix, x2, y1, z2);
            transformAndInclude(bounds, worldMatrix, x2, y2, z1);
            transformAndInclude(bounds, worldMatrix, x2, y2, z2);
        }
    }

    /**
     * Depth-first walk that adds every cube corner, posed or not, to bounds, and, when hitVolumes
     * is non-null, one local box for each part with cubes. The visited set makes a part that is
     * reached twice, or through a cycle, count once.
     */
    private static void calculateBoundsMatrixRecursive(
            ChimerifyPart part,
            Matrix4f parentMatrix,
            Bounds bounds,
            Set<ChimerifyPart> visited,
            boolean usePose,
            @Nullable List<ChimeraHitVolume> hitVolumes,
            boolean includeRuntimeChildren
    ) {
        if (part == null || !visited.add(part)) {
            return;
        }

        Matrix4f worldMatrix = ChimeraTransformUtils.applyPartTransformRecursive(parentMatrix, part, usePose);

        // C'est ici qu'on crée la hitbox !
        if (hitVolumes != null && part.cubes != null && !part.cubes.isEmpty()) {
            // On calcule la taille locale de la hitbox en fonction des cubes de la pièce
            float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
            float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
            float minZ = Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;

            // The local box spans all of the part's cubes before transform; cubes on X from 0 to 4
            // and from 2 to 8 give 0 to 8.
            for (ChimerifyPart.CubeDefinition cube : part.cubes) {
                minX = Math.min(minX, cube.originX);
                maxX = Math.max(maxX, cube.originX + cube.sizeX);
                minY = Math.min(minY, cube.originY);
                maxY = Math.max(maxY, cube.originY + cube.sizeY);
                minZ = Math.min(minZ, cube.originZ);
                maxZ = Math.max(maxZ, cube.originZ + cube.sizeZ);
            }

            if (minX != Float.MAX_VALUE) {
                net.minecraft.world.phys.AABB localAABB = new net.minecraft.world.phys.AABB(minX, minY, minZ, maxX, maxY, maxZ);
                // The matrix is copied so that the stored volume is a separate object from the
                // matrix passed down to the children.
                hitVolumes.add(new ChimeraHitVolume(part, new Matrix4f(worldMatrix), localAABB));
            }
        }

        for (ChimerifyPart.CubeDefinition cube : part.cubes) {
            float x1 = cube.originX;
            float x2 = cube.originX + cube.sizeX;
            float y1 = cube.originY;
            float y2 = cube.originY + cube.sizeY;
            float z1 = cube.originZ;
            float z2 = cube.originZ + cube.sizeZ;

            transformAndInclude(bounds, worldMatrix, x1, y1, z1);
            transformAndInclude(bounds, worldMatrix, x1, y1, z2);
            transformAndInclude(bounds, worldMatrix, x1, y2, z1);
            transformAndInclude(bounds, worldMatrix, x1, y2, z2);
            transformAndInclude(bounds, worldMatrix, x2, y1, z1);
            transformAndInclude(bounds, worldMatrix, x2, y1, z2);
            transformAndInclude(bounds, worldMatrix, x2, y2, z1);
            transformAndInclude(bounds, worldMatrix, x2, y2, z2);
        }

        for (Map.Entry<String, ChimerifyPart> entry : part.children.entrySet()) {
            // Keys matching isRuntimeAttachmentKey are skipped only when includeRuntimeChildren is
            // false, and both calls in build pass true.
            if (!includeRuntimeChildren && ChimeraStructureValidator.isRuntimeAttachmentKey(entry.getKey())) {
                continue;
            }
            ChimerifyPart child = entry.getValue();
            calculateBoundsMatrixRecursive(child, worldMatrix, bounds, visited, usePose, hitVolumes, includeRuntimeChildren);
        }
    }

    private static void transformAndInclude(Bounds bounds, Matrix4f matrix, float x, float y, float z) {
        Vector3f p = new Vector3f(x, y, z).mulProject(matrix);
        bounds.minX = Math.min(bounds.minX, p.x());
        bounds.maxX = Math.max(bounds.maxX, p.x());
        bounds.minY = Math.min(bounds.minY, p.y());
        bounds.maxY = Math.max(bounds.maxY, p.y());
        bounds.minZ = Math.min(bounds.minZ, p.z());
        bounds.maxZ = Math.max(bounds.maxZ, p.z());
    }

    /**
     * Depth-first search from current for the exact instance target, carrying the accumulated
     * matrix and returning null if the target is not found; unlike the bounds walk, it follows
     * every child key.
     */
    private static Matrix4f findPartWorldMatrix(ChimerifyPart current, ChimerifyPart target, Matrix4f parentMatrix, Set<ChimerifyPart> visited, boolean usePose) {
        if (current == null || !visited.add(current)) return null;

        Matrix4f currentWorld = ChimeraTransformUtils.applyPartTransformRecursive(parentMatrix, current, usePose);
        if (current == target) return currentWorld;

        for (ChimerifyPart child : current.children.values()) {
            Matrix4f found = findPartWorldMatrix(child, target, currentWorld, visited, usePose);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Running min and max in model units, each starting at the opposite extreme so that the first
     * included point sets all six; that is why isEmpty checks minX alone.
     */
    private static class Bounds {
        float minX = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        float minZ = Float.MAX_VALUE;
        float maxZ = -Float.MAX_VALUE;

        boolean isEmpty() {
            return minX == Float.MAX_VALUE;
        }
    }
}
