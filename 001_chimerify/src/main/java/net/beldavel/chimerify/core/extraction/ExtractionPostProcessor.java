/*
 * Cleans up extracted part trees before they are saved. The map-based entry points skip null nodes
 * and null parts, then walk each part's children map depth first, changing parts in place. Repair
 * adds a parent socket and a child plug at each joint that lacks them. Size normalization gives
 * all sockets on a part one size taken from its cube bounds. Pruning merges near-duplicate
 * sockets, and quantization makes socket normals unit length before rounding pivots, rotations,
 * cubes and sockets with round3. Merging compares raw normal components, so its angle test holds
 * only once normals are unit length.
 */
package net.beldavel.chimerify.core.extraction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.beldavel.chimerify.core.data.ChimerifyPart;

import org.joml.Vector3f;

public final class ExtractionPostProcessor {
    private ExtractionPostProcessor() {
    }

    /**
     * Normals are resolved per part before any rounding, so the rounding below works on vectors
     * that have already been normalized.
     */
    public static void quantizeExtractedParts(Map<String, ExtractionContext.ExtractedNode> extractedParts) {
        if (extractedParts == null || extractedParts.isEmpty()) {
            return;
        }

        for (ExtractionContext.ExtractedNode node : extractedParts.values()) {
            if (node == null || node.part() == null) {
                continue;
            }
            quantizePartRecursive(node.part());
        }
    }

    /**
     * Root parts only gain parent sockets here, because a part receives a plug only when it is
     * visited as someone's child.
     */
    public static void repairMissingSocketPairs(Map<String, ExtractionContext.ExtractedNode> extractedParts) {
        if (extractedParts == null || extractedParts.isEmpty()) {
            return;
        }

        for (ExtractionContext.ExtractedNode node : extractedParts.values()) {
            if (node == null || node.part() == null) {
                continue;
            }
            repairMissingSocketPairsRecursive(node.part());
        }
    }

    /**
     * Each parent-child edge is handled before descending, so a child first gets its plug as a
     * child and then gets sockets as a parent of its own children.
     */
    private static void repairMissingSocketPairsRecursive(ChimerifyPart parent) {
        if (parent == null || parent.children == null || parent.children.isEmpty()) {
            return;
        }

        for (ChimerifyPart child : parent.children.values()) {
            if (child == null) {
                continue;
            }
            ensureParentChildSocketPair(parent, child);
            repairMissingSocketPairsRecursive(child);
        }
    }

    /**
     * The parent socket sits in parent space at the child's pivot, and the child plug sits at the
     * child's own origin with the negated normal, so the two face opposite ways. Example: pivot
     * (0, 4, 0) puts the parent socket at (0, 4, 0) and the plug at (0, 0, 0).
     */
    private static void ensureParentChildSocketPair(ChimerifyPart parent, ChimerifyPart child) {
        if (parent == null || child == null) {
            return;
        }

        // The child's pivot, in parent space, is where the parent socket and child plug meet.
        float px = child.basePivotX;
        float py = child.basePivotY;
        float pz = child.basePivotZ;
        Vector3f normal = ExtractionMathUtils.safeUnit(px, py, pz);

        // Each size comes from that side's own cubes, so a socket and its matching plug can end up
        // with different sizes.
        float parentSocketSize = estimateSocketSize(parent);
        float childPlugSize = estimateSocketSize(child);

        // An existing socket counts only if it is the same kind and close enough, and each side is
        // added independently of the other.
        boolean hasParentSocket = hasSocketNear(parent.sockets, px, py, pz, false);
        boolean hasChildPlug = hasSocketNear(child.sockets, 0.0F, 0.0F, 0.0F, true);

        if (hasParentSocket && hasChildPlug) {
            return;
        }

        if (!hasParentSocket) {
            parent.sockets.add(new ChimerifyPart.Socket(
                    px,
                    py,
                    pz,
                    normal.x,
                    normal.y,
                    normal.z,
                    parentSocketSize,
                    false,
                    ChimerifyPart.Socket.SocketGenerationMode.FALLBACK_REPAIR
            ));
            parent.setGeneratedFallbackSocket(true);
            parent.addFeatureFlag("fallback_repair_socket");
        }

        if (!hasChildPlug) {
            child.sockets.add(new ChimerifyPart.Socket(
                    0.0F,
                    0.0F,
                    0.0F,
                    -normal.x,
                    -normal.y,
                    -normal.z,
                    childPlugSize,
                    true,
                    ChimerifyPart.Socket.SocketGenerationMode.FALLBACK_REPAIR
            ));
            child.setGeneratedFallbackSocket(true);
            child.addFeatureFlag("fallback_repair_socket");
        }
    }

    /**
     * A match is the first non-null socket of the requested kind whose squared distance is under
     * 0.05, meaning closer than about 0.224 units. A null list counts as no match.
     */
    private static boolean hasSocketNear(List<ChimerifyPart.Socket> sockets, float x, float y, float z, boolean plug) {
        if (sockets == null) {
            return false;
        }

        for (ChimerifyPart.Socket s : sockets) {
            if (s == null) continue;
            if (s.isPlug != plug) continue;
            if (ExtractionMathUtils.squaredDistance(s.x, s.y, s.z, x, y, z) < 0.05F) {
                return true;
            }
        }

        return false;
    }

    private static void quantizePartRecursive(ChimerifyPart part) {
        if (part == null) {
            return;
        }

        // This call covers the whole subtree, and the child recursion below repeats it, so deeper
        // sockets are normalized once per ancestor level.
        normalizeSocketNormalsForSave(part);

        part.basePivotX = ExtractionMathUtils.round3(part.basePivotX);
        part.basePivotY = ExtractionMathUtils.round3(part.basePivotY);
        part.basePivotZ = ExtractionMathUtils.round3(part.basePivotZ);
        part.baseRotX = ExtractionMathUtils.round3(part.baseRotX);
        part.baseRotY = ExtractionMathUtils.round3(part.baseRotY);
        part.baseRotZ = ExtractionMathUtils.round3(part.baseRotZ);

        if (part.cubes != null) {
            for (ChimerifyPart.CubeDefinition cube : part.cubes) {
                if (cube == null) continue;
                cube.originX = ExtractionMathUtils.round3(cube.originX);
                cube.originY = ExtractionMathUtils.round3(cube.originY);
                cube.originZ = ExtractionMathUtils.round3(cube.originZ);
                cube.sizeX = ExtractionMathUtils.round3(cube.sizeX);
                cube.sizeY = ExtractionMathUtils.round3(cube.sizeY);
                cube.sizeZ = ExtractionMathUtils.round3(cube.sizeZ);
            }
        }

        if (part.sockets != null) {
            for (ChimerifyPart.Socket socket : part.sockets) {
                if (socket == null) continue;
                socket.x = ExtractionMathUtils.round3(socket.x);
                socket.y = ExtractionMathUtils.round3(socket.y);
                socket.z = ExtractionMathUtils.round3(socket.z);
                socket.nx = ExtractionMathUtils.round3(socket.nx);
                socket.ny = ExtractionMathUtils.round3(socket.ny);
                socket.nz = ExtractionMathUtils.round3(socket.nz);
                socket.size = ExtractionMathUtils.round3(socket.size);
            }
        }

        if (part.children != null) {
            for (ChimerifyPart child : part.children.values()) {
                quantizePartRecursive(child);
            }
        }
    }

    /**
     * Each socket's normal is chosen in priority order: the stored normal if it has usable length,
     * else the direction from the part center, else +Y. The result is then rounded. Example: a
     * socket at (2, 0, 0) with a zero stored normal, on a part centered at the origin, takes its
     * normal from the offset (2, 0, 0).
     */
    public static void normalizeSocketNormalsForSave(ChimerifyPart part) {
        if (part == null) {
            return;
        }

        if (part.sockets != null && !part.sockets.isEmpty()) {
            // The center is computed once per part, before any socket changes, and every socket of
            // that part shares it.
            Vector3f center = estimatePartLocalCenter(part);

            for (ChimerifyPart.Socket socket : part.sockets) {
                if (socket == null) continue;

                // Direction from the part center to the socket, used when no stored normal is usable.
                Vector3f geometric = ExtractionMathUtils.safeUnitOrZero(
                        socket.x - center.x,
                        socket.y - center.y,
                        socket.z - center.z
                );

                // A squared length of at most 1e-6 counts as unusable, which covers zero normals
                // and sockets that sit exactly at the center.
                boolean geometricValid = geometric.lengthSquared() > 1.0e-6F;

                Vector3f stored = ExtractionMathUtils.safeUnitOrZero(socket.nx, socket.ny, socket.nz);
                boolean storedValid = stored.lengthSquared() > 1.0e-6F;

                Vector3f resolved = storedValid ? stored : (geometricValid ? geometric : new Vector3f(0.0F, 1.0F, 0.0F));

                if (!storedValid && geometricValid) {
                    resolved = geometric;
                }

                resolved = ExtractionMathUtils.safeUnitOrZero(resolved.x, resolved.y, resolved.z);

                socket.nx = ExtractionMathUtils.round3(resolved.x);
                socket.ny = ExtractionMathUtils.round3(resolved.y);
                socket.nz = ExtractionMathUtils.round3(resolved.z);
            }
        }

        if (part.children != null) {
            for (ChimerifyPart child : part.children.values()) {
                normalizeSocketNormalsForSave(child);
            }
        }
    }

    /**
     * Prefers the center of the box enclosing all cubes, then the mean socket position, then the
     * origin. Example: cubes at (0, 0, 0) with size (4, 2, 2) and at (4, 0, 0) with size (2, 2, 2)
     * span 0 to 6 on X, so the center is (3, 1, 1).
     */
    private static Vector3f estimatePartLocalCenter(ChimerifyPart part) {
        if (part == null) {
            return new Vector3f(0.0F, 0.0F, 0.0F);
        }

        if (part.cubes != null && !part.cubes.isEmpty()) {
            float minX = Float.POSITIVE_INFINITY;
            float minY = Float.POSITIVE_INFINITY;
            float minZ = Float.POSITIVE_INFINITY;
            float maxX = Float.NEGATIVE_INFINITY;
            float maxY = Float.NEGATIVE_INFINITY;
            float maxZ = Float.NEGATIVE_INFINITY;

            for (ChimerifyPart.CubeDefinition cube : part.cubes) {
                if (cube == null) continue;

                minX = Math.min(minX, cube.originX);
                minY = Math.min(minY, cube.originY);
                minZ = Math.min(minZ, cube.originZ);

                maxX = Math.max(maxX, cube.originX + cube.sizeX);
                maxY = Math.max(maxY, cube.originY + cube.sizeY);
                maxZ = Math.max(maxZ, cube.originZ + cube.sizeZ);
            }

            // minX stays infinite when every cube was null, and then the socket average is used
            // instead.
            if (Float.isFinite(minX) && Float.isFinite(maxX)) {
                return new Vector3f(
                        (minX + maxX) * 0.5F,
                        (minY + maxY) * 0.5F,
                        (minZ + maxZ) * 0.5F
                );
            }
        }

        // Null sockets are left out of the count, so they do not drag the mean toward the origin.
        if (part.sockets != null && !part.sockets.isEmpty()) {
            float sx = 0.0F;
            float sy = 0.0F;
            float sz = 0.0F;
            int count = 0;

            for (ChimerifyPart.Socket socket : part.sockets) {
                if (socket == null) continue;
                sx += socket.x;
                sy += socket.y;
                sz += socket.z;
                count++;
            }

            if (count > 0) {
                return new Vector3f(sx / count, sy / count, sz / count);
            }
        }

        return new Vector3f(0.0F, 0.0F, 0.0F);
    }


    /**
     * Every socket on a part is overwritten with one per-part size, and any earlier per-socket
     * size is discarded.
     */
    public static void normalizeSocketSizes(Map<String, ExtractionContext.ExtractedNode> extractedParts) {
        if (extractedParts == null || extractedParts.isEmpty()) {
            return;
        }

        for (ExtractionContext.ExtractedNode node : extractedParts.values()) {
            if (node == null || node.part() == null) {
                continue;
            }
            normalizeSocketSizesRecursive(node.part());
        }
    }

    private static void normalizeSocketSizesRecursive(ChimerifyPart part) {
        if (part == null) {
            return;
        }

        if (part.sockets != null && !part.sockets.isEmpty()) {
            float uniformSize = estimateSocketSize(part);
            for (ChimerifyPart.Socket socket : part.sockets) {
                if (socket == null) continue;
                socket.size = uniformSize;
            }
        }

        if (part.children != null) {
            for (ChimerifyPart child : part.children.values()) {
                normalizeSocketSizesRecursive(child);
            }
        }
    }

    /**
     * The result is a quarter of the largest bounding-box extent, with a floor of 0.5, then
     * rounded. Parts with no non-null cubes use an extent of 1 and so get 0.5. Example: an extent
     * of 8 gives 2.0, while 1.6 gives 0.4, which the floor raises to 0.5.
     */
    private static float estimateSocketSize(ChimerifyPart part) {
        float maxDim = 1.0F;
        if (part == null || part.cubes == null || part.cubes.isEmpty()) {
            return ExtractionMathUtils.round3(Math.max(0.5F, maxDim * 0.25F));
        }

        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;

        for (ChimerifyPart.CubeDefinition cube : part.cubes) {
            if (cube == null) continue;
            minX = Math.min(minX, cube.originX);
            minY = Math.min(minY, cube.originY);
            minZ = Math.min(minZ, cube.originZ);
            maxX = Math.max(maxX, cube.originX + cube.sizeX);
            maxY = Math.max(maxY, cube.originY + cube.sizeY);
            maxZ = Math.max(maxZ, cube.originZ + cube.sizeZ);
        }

        if (Float.isFinite(minX) && Float.isFinite(maxX)) {
            maxDim = Math.max(maxX - minX, Math.max(maxY - minY, maxZ - minZ));
        }

        return ExtractionMathUtils.round3(Math.max(0.5F, maxDim * 0.25F));
    }

    /**
     * Only list membership and the sizes of the sockets that are kept change here.
     */
    public static void pruneSocketNoise(Map<String, ExtractionContext.ExtractedNode> roots) {
        if (roots == null || roots.isEmpty()) {
            return;
        }

        for (ExtractionContext.ExtractedNode node : roots.values()) {
            if (node == null || node.part() == null) {
                continue;
            }
            pruneSocketNoiseRecursive(node.part());
        }
    }

    private static void pruneSocketNoiseRecursive(ChimerifyPart part) {
        if (part == null) {
            return;
        }

        if (part.sockets != null && !part.sockets.isEmpty()) {
            compactSockets(part.sockets);
        }

        if (part.children != null) {
            for (ChimerifyPart child : part.children.values()) {
                pruneSocketNoiseRecursive(child);
            }
        }
    }

    // Merges sockets of the same kind that sit close together with similar normals, keeping the larger size.
    private static void compactSockets(List<ChimerifyPart.Socket> sockets) {
        if (sockets.size() < 2) {
            return;
        }

        List<ChimerifyPart.Socket> result = new ArrayList<>();

        // The merge is greedy and depends on order. Each socket folds into the first compatible
        // socket kept so far, and that kept socket's position and normal stay unchanged.
        for (ChimerifyPart.Socket socket : sockets) {
            if (socket == null) continue;
            ChimerifyPart.Socket target = findMergeTarget(result, socket);
            if (target != null) {
                target.size = Math.max(target.size, socket.size);
                continue;
            }
            result.add(socket);
        }

        // Null entries never reach result, so they also vanish whenever the list is rewritten.
        if (result.size() < sockets.size()) {
            sockets.clear();
            sockets.addAll(result);
        }
    }

    private static ChimerifyPart.Socket findMergeTarget(
            List<ChimerifyPart.Socket> existing,
            ChimerifyPart.Socket source
    ) {
        for (ChimerifyPart.Socket target : existing) {
            if (shouldMergeSockets(target, source)) {
                return target;
            }
        }
        return null;
    }

    /**
     * Two sockets merge only when they are the same kind, lie within 0.15 units of each other
     * (squared distance 0.0225) and have compatible normals.
     */
    private static boolean shouldMergeSockets(ChimerifyPart.Socket a, ChimerifyPart.Socket b) {
        if (a.isPlug != b.isPlug) {
            return false;
        }

        float distSq = ExtractionMathUtils.squaredDistance(a.x, a.y, a.z, b.x, b.y, b.z);
        if (distSq > 0.0225F) {
            return false;
        }

        return normalsCompatible(a, b);
    }

    /**
     * For unit normals the dot product is the cosine of the angle between them, so 0.85 accepts
     * angles under about 32 degrees.
     */
    private static boolean normalsCompatible(ChimerifyPart.Socket a, ChimerifyPart.Socket b) {
        float dot = a.nx * b.nx + a.ny * b.ny + a.nz * b.nz;
        return dot > 0.85F;
    }
}
