/*
 * Creates paired socket entries on two parts at a shared anchor point. The pair method turns both
 * parts' pivots and bounds into a world-space anchor using the private projection helpers, then
 * stores that anchor in each part's own local frame with opposite facing directions. The top-level
 * linker scores every node and picks one as a hub. It then walks the remaining nodes in the map's
 * value order, attaching each one to the hub when their world boxes touch or nearly touch, or
 * otherwise to the closest node already linked. Sockets are only ever appended here, so calling
 * this twice on the same parts adds duplicate entries.
 */
package net.beldavel.chimerify.core.sockets;

import static net.beldavel.chimerify.core.extraction.ExtractionMathUtils.clampToBounds;
import static net.beldavel.chimerify.core.extraction.ExtractionMathUtils.estimateSocketSize;
import static net.beldavel.chimerify.core.extraction.ExtractionMathUtils.intersectBounds;
import static net.beldavel.chimerify.core.extraction.ExtractionMathUtils.isPointInsideBounds;
import static net.beldavel.chimerify.core.extraction.ExtractionMathUtils.isPointOnSurface;
import static net.beldavel.chimerify.core.extraction.ExtractionMathUtils.midpoint;
import static net.beldavel.chimerify.core.extraction.ExtractionMathUtils.safeUnit;
import static net.beldavel.chimerify.core.extraction.ExtractionMathUtils.squaredDistance;
import static net.beldavel.chimerify.core.extraction.ExtractionMathUtils.transformPoint;
import static net.beldavel.chimerify.core.extraction.ExtractionMathUtils.worldDirectionToLocal;
import static net.beldavel.chimerify.core.extraction.ExtractionMathUtils.worldPointToLocal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.beldavel.chimerify.core.client.rig.RigBounds;
import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.beldavel.chimerify.core.extraction.ExtractionContext.ExtractedNode;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class AutoSocketResolver {

    /**
     * Convenience overload that tags the resulting pair with the GEOMETRIC generation mode.
     */
    public void addAutoSocketPair(ChimerifyPart parent, ChimerifyPart child,
                           Matrix4f parentWorld, Matrix4f childWorld,
                           RigBounds parentLocalBounds, RigBounds childLocalBounds,
                           RigBounds parentWorldBounds, RigBounds childWorldBounds,
                           boolean preferChildPivotAnchor) {
        addAutoSocketPair(parent, child, parentWorld, childWorld,
                parentLocalBounds, childLocalBounds,
                parentWorldBounds, childWorldBounds,
                preferChildPivotAnchor,
                ChimerifyPart.Socket.SocketGenerationMode.GEOMETRIC);
    }

    /**
     * Appends one socket to the parent and one to the child, both at the same world anchor.
     * Neither bounds box has to be valid: without valid local bounds the local positions are left
     * unclamped, and without valid world bounds the direction falls back to the pivot difference
     * alone.
     */
    public void addAutoSocketPair(ChimerifyPart parent, ChimerifyPart child,
                           Matrix4f parentWorld, Matrix4f childWorld,
                           RigBounds parentLocalBounds, RigBounds childLocalBounds,
                           RigBounds parentWorldBounds, RigBounds childWorldBounds,
                           boolean preferChildPivotAnchor,
                           ChimerifyPart.Socket.SocketGenerationMode mode) {
        // Mapping the local origin through each world matrix gives the part's pivot in world
        // space.
        Vector3f parentPivot = transformPoint(parentWorld, 0.0F, 0.0F, 0.0F);
        Vector3f childPivot = transformPoint(childWorld, 0.0F, 0.0F, 0.0F);
        Vector3f anchorWorld = resolveSocketAnchorWorld(
                parentPivot, childPivot,
                parentWorld, childWorld,
                parentLocalBounds, childLocalBounds,
                parentWorldBounds, childWorldBounds,
                preferChildPivotAnchor
        );
        // Each part gets the same world anchor expressed in its own frame. Clamping keeps the
        // stored position on or inside that part's box even when the anchor came from the other
        // part's surface.
        Vector3f parentSocketLocalPos = worldPointToLocal(parentWorld, anchorWorld.x, anchorWorld.y, anchorWorld.z);
        Vector3f childPlugLocalPos = worldPointToLocal(childWorld, anchorWorld.x, anchorWorld.y, anchorWorld.z);
        if (parentLocalBounds != null && parentLocalBounds.isValid()) {
            parentSocketLocalPos = clampToBounds(parentSocketLocalPos, parentLocalBounds);
        }
        if (childLocalBounds != null && childLocalBounds.isValid()) {
            childPlugLocalPos = clampToBounds(childPlugLocalPos, childLocalBounds);
        }
        // The raw pivot-to-pivot vector sets the direction; it is not normalised before it is
        // stored.
        float dx = childPivot.x - parentPivot.x;
        float dy = childPivot.y - parentPivot.y;
        float dz = childPivot.z - parentPivot.z;
        // When safeUnit reduces the pivot difference to an effectively zero vector, for example
        // when the two pivots coincide, the vector between the world-box centres is used instead,
        // provided both boxes are valid.
        if (safeUnit(dx, dy, dz).lengthSquared() <= 0.000001F && parentWorldBounds != null && parentWorldBounds.isValid() && childWorldBounds != null && childWorldBounds.isValid()) {
            dx = childWorldBounds.centerX() - parentWorldBounds.centerX();
            dy = childWorldBounds.centerY() - parentWorldBounds.centerY();
            dz = childWorldBounds.centerZ() - parentWorldBounds.centerZ();
        }
        // The parent faces toward the child and the child faces back along the negated vector. For
        // example, pivots at (0,0,0) and (0,2,0) give a world direction of (0,2,0) for the parent
        // and (0,-2,0) for the child, before each is taken into its local frame.
        Vector3f parentLocalDir = worldDirectionToLocal(parentWorld, dx, dy, dz);
        Vector3f childLocalDir = worldDirectionToLocal(childWorld, -dx, -dy, -dz);
        float parentSocketSize = estimateSocketSize(parent);
        float childPlugSize = estimateSocketSize(child);
        // The fourth-from-last constructor argument is false on the parent's entry and true on the
        // child's entry; this is the only difference in how the two are built.
        parent.sockets.add(new ChimerifyPart.Socket(
                parentSocketLocalPos.x, parentSocketLocalPos.y, parentSocketLocalPos.z,
                parentLocalDir.x, parentLocalDir.y, parentLocalDir.z,
                parentSocketSize,
                false,
                mode
        ));
        child.sockets.add(new ChimerifyPart.Socket(
                childPlugLocalPos.x, childPlugLocalPos.y, childPlugLocalPos.z,
                childLocalDir.x, childLocalDir.y, childLocalDir.z,
                childPlugSize,
                true,
                mode
        ));
        // Links made by the top-level linker are marked on both parts, and the child is also
        // flagged as a synthetic edge.
        if (mode == ChimerifyPart.Socket.SocketGenerationMode.SYNTHETIC_TOPOLOGY) {
            child.setSyntheticEdge(true);
            child.addFeatureFlag("synthetic_topology_link");
            parent.addFeatureFlag("synthetic_topology_link");
        }
    }

    /**
     * Fewer than two nodes leaves nothing to link. The connected set compares nodes by identity,
     * so two equal-but-distinct node objects are still tracked separately.
     */
    public void linkTopLevelSockets(Map<String, ExtractedNode> extractedParts) {
        if (extractedParts == null || extractedParts.size() < 2) return;
        List<ExtractedNode> nodes = new ArrayList<>(extractedParts.values());
        // A null result means no node scored above negative infinity, for example when every score
        // is NaN.
        ExtractedNode anchor = chooseTopLevelAnchor(nodes);
        if (anchor == null || anchor.part() == null) return;
        Set<ExtractedNode> connectedToCore = Collections.newSetFromMap(new IdentityHashMap<>());
        connectedToCore.add(anchor);
        // Processing order matters: a node that fails the proximity test can attach only to nodes
        // handled earlier, so the result depends on the map's iteration order.
        for (ExtractedNode node : nodes) {
            if (node == null || node == anchor || node.part() == null) continue;
            ExtractedNode parent = null;
            if (shouldConnectTopLevel(anchor.worldBounds(), node.worldBounds())) {
                parent = anchor;
            } else {
                // The connected set always holds at least the anchor, so this returns null only if
                // no candidate's distance is below infinity.
                parent = findNearestConnectedCoreNode(connectedToCore, node);
            }
            if (parent == null || parent.part() == null) continue;
            addAutoSocketPair(parent.part(), node.part(),
                    parent.worldTransform(), node.worldTransform(),
                    parent.localBounds(), node.localBounds(),
                    parent.worldBounds(), node.worldBounds(),
                    true,
                    ChimerifyPart.Socket.SocketGenerationMode.SYNTHETIC_TOPOLOGY);
            // Only nodes that actually received a link become candidate parents for later nodes.
            connectedToCore.add(node);
        }
    }

    /**
     * Picks a single world point for the joint, in this order of preference. First, the child
     * pivot when preferred and inside the child's bounds. Next, surface-based points if either
     * pivot lies outside its own box. Then surface points if they are clearly closer together than
     * the ray-boundary points, then the ray-boundary midpoint, then the centre of the world-box
     * overlap, and finally the child's target point.
     */
    private Vector3f resolveSocketAnchorWorld(Vector3f parentPivot, Vector3f childPivot,
                                              Matrix4f parentWorld, Matrix4f childWorld,
                                              RigBounds parentLocalBounds, RigBounds childLocalBounds,
                                              RigBounds parentWorldBounds, RigBounds childWorldBounds,
                                              boolean preferChildPivotAnchor) {
        // The test is made in local space, where the pivot is the origin.
        boolean parentPivotInside = isPointInsideBounds(parentLocalBounds, 0.0F, 0.0F, 0.0F);
        boolean childPivotInside = isPointInsideBounds(childLocalBounds, 0.0F, 0.0F, 0.0F);
        // A pivot outside its own geometry is a poor aim point, so the world-box centre is aimed
        // at instead. If that box is also invalid, the pivot itself is used.
        Vector3f parentTarget = parentPivotInside ? parentPivot : boundsCenter(parentWorldBounds, parentPivot);
        Vector3f childTarget = childPivotInside ? childPivot : boundsCenter(childWorldBounds, childPivot);

        // When requested, anchor at the child pivot if it lies inside the child's own bounds.
        if (preferChildPivotAnchor && childPivotInside) {
            return new Vector3f(childPivot);
        }
        // Boundary points come from casting a ray out of each pivot toward the other part's
        // target. Surface points come from clamping the target into each box and snapping it to
        // the nearest face.
        Vector3f parentBoundary = projectBoundaryToward(parentWorld, parentLocalBounds, childTarget);
        Vector3f childBoundary = projectBoundaryToward(childWorld, childLocalBounds, parentTarget);
        Vector3f parentSurfaceByTarget = projectNearestSurfaceTowardTarget(parentWorld, parentLocalBounds, childTarget);
        Vector3f childSurfaceByTarget = projectNearestSurfaceTowardTarget(childWorld, childLocalBounds, parentTarget);
        // If either pivot sits outside its box, ray hits from that pivot are unreliable, so
        // surface points take priority whenever at least one exists.
        if (!parentPivotInside || !childPivotInside) {
            if (parentSurfaceByTarget != null && childSurfaceByTarget != null) {
                return midpoint(parentSurfaceByTarget, childSurfaceByTarget);
            }
            if (parentSurfaceByTarget != null) {
                return parentSurfaceByTarget;
            }
            if (childSurfaceByTarget != null) {
                return childSurfaceByTarget;
            }
        }
        if (parentBoundary != null && childBoundary != null && parentSurfaceByTarget != null && childSurfaceByTarget != null) {
            float pivotDistanceSq = squaredDistance(parentBoundary, childBoundary);
            float surfaceDistanceSq = squaredDistance(parentSurfaceByTarget, childSurfaceByTarget);
            // The 0.01 margin is on squared distance, so surface points win only when clearly
            // closer. For example, a squared distance of 0.50 beats 0.52, but 0.515 does not.
            if (surfaceDistanceSq + 0.01F < pivotDistanceSq) {
                return midpoint(parentSurfaceByTarget, childSurfaceByTarget);
            }
        }
        if (parentBoundary != null && childBoundary != null) {
            return midpoint(parentBoundary, childBoundary);
        }
        // This is reached only when at least one boundary projection is null, meaning a transform
        // or local box is missing or invalid.
        RigBounds intersection = intersectBounds(parentWorldBounds, childWorldBounds);
        if (intersection.isValid()) {
            return new Vector3f(intersection.centerX(), intersection.centerY(), intersection.centerZ());
        }
        return new Vector3f(childTarget);
    }

    /**
     * Casts a ray in local space from the pivot (the origin) through the target, and returns the
     * first point where it meets the box surface. For example, with a box of [-1,1] on every axis
     * and a local target of (4,0,0), the minX plane gives t=-0.25 and is rejected, the maxX plane
     * gives t=0.25, and the returned point is (1,0,0) taken back into world space.
     */
    private Vector3f projectBoundaryToward(Matrix4f worldTransform, RigBounds localBounds, Vector3f targetWorld) {
        if (worldTransform == null || localBounds == null || !localBounds.isValid() || targetWorld == null) return null;
        Vector3f targetLocal = worldPointToLocal(worldTransform, targetWorld.x, targetWorld.y, targetWorld.z);
        float dx = targetLocal.x;
        float dy = targetLocal.y;
        float dz = targetLocal.z;
        float t = firstPositiveRayHitAabb(localBounds, dx, dy, dz);
        // No finite hit occurs when the target is at or very near the origin, or when the ray
        // misses the box. The clamped target is used in that case.
        if (!Float.isFinite(t)) {
            Vector3f clamped = clampToBounds(targetLocal, localBounds);
            return transformPoint(worldTransform, clamped.x, clamped.y, clamped.z);
        }
        return transformPoint(worldTransform, dx * t, dy * t, dz * t);
    }

    /**
     * Returns the point on the box surface nearest the target. A target outside the box already
     * clamps onto a face; a target inside the box clamps to itself and is then pushed to the
     * closest face.
     */
    private Vector3f projectNearestSurfaceTowardTarget(Matrix4f worldTransform, RigBounds localBounds, Vector3f targetWorld) {
        if (worldTransform == null || localBounds == null || !localBounds.isValid() || targetWorld == null) return null;
        Vector3f targetLocal = worldPointToLocal(worldTransform, targetWorld.x, targetWorld.y, targetWorld.z);
        Vector3f clamped = clampToBounds(targetLocal, localBounds);
        if (!isPointOnSurface(localBounds, clamped.x, clamped.y, clamped.z)) {
            float dMinX = Math.abs(clamped.x - localBounds.minX);
            float dMaxX = Math.abs(localBounds.maxX - clamped.x);
            float dMinY = Math.abs(clamped.y - localBounds.minY);
            float dMaxY = Math.abs(localBounds.maxY - clamped.y);
            float dMinZ = Math.abs(clamped.z - localBounds.minZ);
            float dMaxZ = Math.abs(localBounds.maxZ - clamped.z);
            // Because the comparisons are strict, ties keep the earlier face in the order minX,
            // maxX, minY, maxY, minZ, maxZ. For example, in a [0,2] box the point (0.5,1,1.8) is
            // 0.2 from maxZ, which is the smallest distance, so z becomes 2.
            float best = dMinX;
            int face = 0;
            if (dMaxX < best) {
                best = dMaxX;
                face = 1;
            }
            if (dMinY < best) {
                best = dMinY;
                face = 2;
            }
            if (dMaxY < best) {
                best = dMaxY;
                face = 3;
            }
            if (dMinZ < best) {
                best = dMinZ;
                face = 4;
            }
            if (dMaxZ < best) {
                face = 5;
            }
            switch (face) {
                case 0 -> clamped.x = localBounds.minX;
                case 1 -> clamped.x = localBounds.maxX;
                case 2 -> clamped.y = localBounds.minY;
                case 3 -> clamped.y = localBounds.maxY;
                case 4 -> clamped.z = localBounds.minZ;
                case 5 -> clamped.z = localBounds.maxZ;
            }
        }
        return transformPoint(worldTransform, clamped.x, clamped.y, clamped.z);
    }

    /**
     * Tests all six face planes and keeps the smallest positive parameter whose hit lands on the
     * box. The result is positive infinity when none does.
     */
    private float firstPositiveRayHitAabb(RigBounds bounds, float dx, float dy, float dz) {
        float best = Float.POSITIVE_INFINITY;
        best = minCandidateHit(best, bounds, dx, dy, dz, bounds.minX, 0);
        best = minCandidateHit(best, bounds, dx, dy, dz, bounds.maxX, 0);
        best = minCandidateHit(best, bounds, dx, dy, dz, bounds.minY, 1);
        best = minCandidateHit(best, bounds, dx, dy, dz, bounds.maxY, 1);
        best = minCandidateHit(best, bounds, dx, dy, dz, bounds.minZ, 2);
        best = minCandidateHit(best, bounds, dx, dy, dz, bounds.maxZ, 2);
        return best;
    }

    /**
     * Since the ray starts at the origin, the parameter for a plane at value p along an axis is p
     * divided by the ray's component on that axis.
     */
    private float minCandidateHit(float currentBest, RigBounds bounds,
                                  float dx, float dy, float dz,
                                  float planeValue, int axis) {
        float dir = (axis == 0) ? dx : (axis == 1 ? dy : dz);
        // A near-zero component means the ray runs parallel to this plane, so there is no hit.
        if (Math.abs(dir) < 0.0001F) return currentBest;
        float t = planeValue / dir;
        // The negated comparison also rejects NaN. The 0.0001 floor ignores hits at the pivot
        // itself.
        if (!(t > 0.0001F) || !Float.isFinite(t)) return currentBest;
        float x = dx * t;
        float y = dy * t;
        float z = dz * t;
        // This tolerance lets a hit lying exactly on an edge or face pass despite float rounding.
        float margin = 0.0005F;
        if (x < bounds.minX - margin || x > bounds.maxX + margin) return currentBest;
        if (y < bounds.minY - margin || y > bounds.maxY + margin) return currentBest;
        if (z < bounds.minZ - margin || z > bounds.maxZ + margin) return currentBest;
        return Math.min(currentBest, t);
    }

    /**
     * Always returns a fresh vector, so callers can modify it without changing the bounds or the
     * default value.
     */
    private Vector3f boundsCenter(RigBounds bounds, Vector3f defaultValue) {
        if (bounds != null && bounds.isValid()) {
            return new Vector3f(bounds.centerX(), bounds.centerY(), bounds.centerZ());
        }
        return defaultValue != null ? new Vector3f(defaultValue) : new Vector3f();
    }

    /**
     * Strict comparison keeps the first node in list order when scores tie.
     */
    private ExtractedNode chooseTopLevelAnchor(List<ExtractedNode> nodes) {
        ExtractedNode best = null;
        float bestScore = Float.NEGATIVE_INFINITY;
        for (ExtractedNode node : nodes) {
            float score = computeTopLevelAnchorScore(node, nodes);
            if (score > bestScore) {
                bestScore = score;
                best = node;
            }
        }
        return best;
    }

    /**
     * The weights make the terms rank in strict priority. Each touching neighbour adds 1000,
     * closeness to the others adds up to about 100 divided by the average distance, then comes the
     * square root of volume, then a 0.05 name bonus. For example, two touching neighbours, an
     * average distance of 4 and a volume of 8 give about 2000 + 24.99 + 2.83 = 2027.8.
     */
    private float computeTopLevelAnchorScore(ExtractedNode candidate, List<ExtractedNode> nodes) {
        int connectedCount = 0;
        float distSum = 0.0F;
        int distCount = 0;
        for (ExtractedNode node : nodes) {
            if (node == candidate) continue;
            if (shouldConnectTopLevel(candidate.worldBounds(), node.worldBounds())) {
                connectedCount++;
            }
            float distSq = nodeCenterDistanceSq(candidate, node);
            if (Float.isFinite(distSq)) {
                distSum += (float) Math.sqrt(distSq);
                distCount++;
            }
        }
        float avgDist = distCount > 0 ? (distSum / distCount) : 0.0F;
        // With no measurable distances, centrality counts as 1.0, which adds 100 to the score.
        float centralityScore = distCount > 0 ? (1.0F / (avgDist + 0.001F)) : 1.0F;
        // The square root damps volume, and the 0.001 floor keeps the score finite for empty
        // boxes.
        float volumeScore = (float) Math.sqrt(Math.max(0.001F, estimateBoundsVolume(candidate.localBounds())));
        float weakNameBonus = isBodyLikePart(candidate.part()) ? 0.05F : 0.0F;
        return (connectedCount * 1000.0F) + (centralityScore * 100.0F) + volumeScore + weakNameBonus;
    }

    private float nodeCenterDistanceSq(ExtractedNode a, ExtractedNode b) {
        Vector3f ca = nodeCenterWorld(a);
        Vector3f cb = nodeCenterWorld(b);
        return squaredDistance(ca, cb);
    }

    /**
     * Uses the world-box centre when it is valid; otherwise it uses the pivot mapped through the
     * world transform.
     */
    private Vector3f nodeCenterWorld(ExtractedNode node) {
        RigBounds world = node.worldBounds();
        if (world != null && world.isValid()) {
            return new Vector3f(world.centerX(), world.centerY(), world.centerZ());
        }
        return transformPoint(node.worldTransform(), 0.0F, 0.0F, 0.0F);
    }

    /**
     * Boxes count as connected when they overlap, or when the gap between them is at most 45% of
     * the smallest X or Y size among both boxes, with a floor of 0.35. Z size is not considered.
     * For example, a smallest size of 2 allows a gap of up to 0.9, while tiny boxes still allow
     * 0.35.
     */
    private boolean shouldConnectTopLevel(RigBounds a, RigBounds b) {
        if (a == null || b == null || !a.isValid() || !b.isValid()) return false;
        if (intersectBounds(a, b).isValid()) return true;
        float gap = boundsGapDistance(a, b);
        float minExtent = Math.max(0.25F, Math.min(Math.min(a.sizeX(), a.sizeY()),
                Math.min(b.sizeX(), b.sizeY())));
        return gap <= Math.max(0.35F, minExtent * 0.45F);
    }

    /**
     * Euclidean separation between the two boxes, built from the per-axis gaps. For example, x
     * gaps of [0,1] versus [3,4] give 2, overlapping y gives 0, and z of [0,1] versus [1.5,2]
     * gives 0.5, for a total of sqrt(4.25), about 2.06.
     */
    private float boundsGapDistance(RigBounds a, RigBounds b) {
        float gapX = axisGap(a.minX, a.maxX, b.minX, b.maxX);
        float gapY = axisGap(a.minY, a.maxY, b.minY, b.maxY);
        float gapZ = axisGap(a.minZ, a.maxZ, b.minZ, b.maxZ);
        return (float) Math.sqrt(gapX * gapX + gapY * gapY + gapZ * gapZ);
    }

    /**
     * Returns zero when the intervals overlap or touch.
     */
    private float axisGap(float aMin, float aMax, float bMin, float bMax) {
        if (aMax < bMin) return bMin - aMax;
        if (bMax < aMin) return aMin - bMax;
        return 0.0F;
    }

    /**
     * Each side is floored at 0.001, so flat boxes still produce a small positive volume.
     */
    private float estimateBoundsVolume(RigBounds bounds) {
        if (bounds == null || !bounds.isValid()) return 0.0F;
        return Math.max(0.001F, bounds.sizeX())
                * Math.max(0.001F, bounds.sizeY())
                * Math.max(0.001F, bounds.sizeZ());
    }

    /**
     * Ties keep whichever node the identity set yields first.
     */
    private ExtractedNode findNearestConnectedCoreNode(Set<ExtractedNode> connectedNodes, ExtractedNode target) {
        ExtractedNode nearest = null;
        float nearestDistSq = Float.POSITIVE_INFINITY;
        for (ExtractedNode candidate : connectedNodes) {
            float distSq = nodeCenterDistanceSq(candidate, target);
            if (distSq < nearestDistSq) {
                nearestDistSq = distSq;
                nearest = candidate;
            }
        }
        return nearest;
    }

    private boolean isBodyLikePart(ChimerifyPart part) {
        if (part == null || part.partName == null) return false;
        // Backslashes are normalised and only the final path segment is tested, unless the name
        // ends in a slash. "root" must match exactly, while the other words may appear anywhere in
        // the segment.
        String name = part.partName.replace('\\', '/').toLowerCase();
        int slash = name.lastIndexOf('/');
        if (slash >= 0 && slash < name.length() - 1) {
            name = name.substring(slash + 1);
        }
        return name.equals("root") || name.contains("body") || name.contains("torso") || name.contains("chest");
    }
}
