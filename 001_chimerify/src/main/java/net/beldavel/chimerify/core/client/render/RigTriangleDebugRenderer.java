/*
 * Draws a debug view of a RigSkeleton as translucent, tapered square prisms between joint pivots,
 * plus a faint box around one chosen core joint, all into a single quad render type. render first
 * scores every eligible joint to pick that core, mostly by how many other joints' world bounds
 * touch or nearly touch its own. It also maps each joint to its furthest attachment point, then
 * walks the joint tree from the root. At each joint it draws the core box when it applies, a prism
 * to each child, and for a childless joint a terminal prism toward an attachment point or a face
 * of its bounds. Children of a geometry-less root are drawn as hanging from an anchor child rather
 * than from the root, and rig coordinates are divided by unitsPerBlock before any vertex is
 * emitted.
 */
package net.beldavel.chimerify.core.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.beldavel.chimerify.core.client.rig.RigAttachmentPoint;
import net.beldavel.chimerify.core.client.rig.RigBounds;
import net.beldavel.chimerify.core.client.rig.RigJoint;
import net.beldavel.chimerify.core.client.rig.RigLimbType;
import net.beldavel.chimerify.core.client.rig.RigSkeleton;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Holds no state: there are only static members and a private constructor, and each render call
 * rebuilds the core choice and attachment lookup from the skeleton it is given.
 */
public final class RigTriangleDebugRenderer
{
    private static final int BASE_R = 45;
    private static final int BASE_G = 120;
    private static final int BASE_B = 255;
    private static final int BASE_A = 170;
    private static final int TOP_R = 120;
    private static final int TOP_G = 190;
    private static final int TOP_B = 255;
    private static final int TOP_A = 220;
    private static final int HEAD_R = 255;
    private static final int HEAD_G = 0;
    private static final int HEAD_B = 0;
    private static final int HEAD_A = 220;
    private static final int CORE_R = 255;
    private static final int CORE_G = 186;
    private static final int CORE_B = 70;
    private static final int CORE_A = 230;
    private static final int CORE_TOP_R = 255;
    private static final int CORE_TOP_G = 220;
    private static final int CORE_TOP_B = 128;
    private static final int CORE_TOP_A = 240;
    /**
     * Colour of the six faces of the core joint's volume box; its alpha of 88 keeps the box much
     * fainter than the prisms drawn over it.
     */
    private static final int CORE_BOX_R = 255;
    private static final int CORE_BOX_G = 170;
    private static final int CORE_BOX_B = 60;
    private static final int CORE_BOX_A = 88;
    /**
     * Core scoring weights: each connected neighbour adds 1000, centrality (inverse average
     * distance) is scaled by 100, and the square root of volume plus a 0.35 bonus for BODY or CORE
     * types only breaks near ties. One extra connection outweighs the whole centrality term unless
     * the average distance is below about 0.1 units, because 100 / (0.099 + 0.001) = 1000.
     */
    private static final float CORE_SCORE_CONNECTIVITY_WEIGHT = 1000.0F;
    private static final float CORE_SCORE_CENTRALITY_WEIGHT = 100.0F;
    private static final float CORE_SCORE_EPSILON = 0.001F;
    private static final float CORE_SCORE_WEAK_NAME_BONUS = 0.35F;
    /**
     * Each prism colour pairs a base RGBA, put on the start-end vertices, with a top RGBA on the
     * far-end vertices, so side faces shade from one to the other; the head colour uses the same
     * red for both.
     */
    private static final PrismColor DEFAULT_PRISM_COLOR = new PrismColor(45, 120, 255, 170, 120, 190, 255, 220);
    private static final PrismColor HEAD_PRISM_COLOR = new PrismColor(255, 0, 0, 220, 255, 0, 0, 220);
    private static final PrismColor CORE_PRISM_COLOR = new PrismColor(255, 186, 70, 230, 255, 220, 128, 240);
    /**
     * One shared quad-mode render type for every shape drawn here, with the position-colour
     * shader, blending on while drawing, a depth test shard named "always", a write mask that
     * keeps colour but not depth writes, and culling off, so faces show from both sides.
     */
    private static final RenderType XRAY_BONE_PRISMS = RenderType.m_173215_(
        "chimerify_rig_bone_prisms",
        DefaultVertexFormat.f_85815_,
        VertexFormat.Mode.QUADS,
        256,
        false,
        false,
        RenderType.CompositeState.m_110628_()
            .m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172811_))
            .m_110685_(new RenderStateShard.TransparencyStateShard("chimerify_translucent", () -> {
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
            }, RenderSystem::disableBlend))
            .m_110663_(new RenderStateShard.DepthTestStateShard("always", 519))
            .m_110687_(new RenderStateShard.WriteMaskStateShard(true, false))
            .m_110661_(new RenderStateShard.CullStateShard(false))
            .m_110691_(false)
    );

    private RigTriangleDebugRenderer()
    {
    }

    /**
     * All three accessors return the same render type, so anything drawn through any of them lands
     * in the same buffer as the prisms.
     */
    public static RenderType triangleRenderType()
    {
        return XRAY_BONE_PRISMS;
    }

    public static RenderType diamondRenderType()
    {
        return XRAY_BONE_PRISMS;
    }

    public static RenderType prismRenderType()
    {
        return XRAY_BONE_PRISMS;
    }

    /**
     * Entry point. It is a no-op for a null skeleton, a missing root joint, or a scale at or below
     * 0.0001, since every position is later divided by unitsPerBlock.
     */
    public static void render(PoseStack poseStack, MultiBufferSource buffer, RigSkeleton skeleton, float unitsPerBlock)
    {
        if (skeleton == null || unitsPerBlock <= 0.0001F)
        {
            return;
        }

        RigJoint root = skeleton.getJoint(skeleton.rootId());
        if (root == null)
        {
            return;
        }

        // Both lookups are built once per call, before the walk, so that every recursive step sees
        // the same core joint and terminal points.
        CoreDebugContext coreContext = buildCoreDebugContext(skeleton);
        Map<String, RigAttachmentPoint> furthestAttachmentPoints = buildFurthestAttachmentPoints(skeleton);
        renderChildrenRecursive(poseStack, buffer, skeleton, root, unitsPerBlock, furthestAttachmentPoints, coreContext);
    }

    /**
     * Depth-first walk that draws everything reachable from parent. Each edge is drawn once, from
     * the joint that lists the child, and the walk always recurses into real children even when an
     * edge is remapped.
     */
    private static void renderChildrenRecursive(PoseStack poseStack,
                                                MultiBufferSource buffer,
                                                RigSkeleton skeleton,
                                                RigJoint parent,
                                                float unitsPerBlock,
                                                Map<String, RigAttachmentPoint> furthestAttachmentPoints,
                                                CoreDebugContext coreContext)
    {
        // Runs for every visited joint, but it draws only for the single core joint, so at most
        // one box appears per render.
        drawBodyVolumeBox(poseStack, buffer, parent, unitsPerBlock, coreContext);

        // A synthetic root is a joint with children but no valid local bounds that is either the
        // skeleton root or named like a root. Its child edges are redrawn from an anchor child so
        // that limbs do not all fan out from an empty pivot.
        boolean syntheticRoot = isSyntheticRootLink(skeleton, parent);
        RigJoint syntheticRootAnchor = syntheticRoot ? resolveSyntheticRootAnchor(skeleton, parent, coreContext) : null;
        boolean renderedChild = false;
        for (String childId : parent.children())
        {
            RigJoint child = skeleton.getJoint(childId);
            if (child == null)
            {
                continue;
            }

            renderedChild = true;
            RigJoint edgeParent = parent;
            if (syntheticRoot && syntheticRootAnchor != null)
            {
                // The anchor itself gets no edge, since it would run from the synthetic root, and
                // is only recursed into; the continue also skips the second recursion below.
                if (child.id().equals(syntheticRootAnchor.id()))
                {
                    renderChildrenRecursive(poseStack, buffer, skeleton, child, unitsPerBlock, furthestAttachmentPoints, coreContext);
                    continue;
                }

                edgeParent = syntheticRootAnchor;
            }

            // True for every child that reaches this point: either no remapping applies, or
            // edgeParent has been swapped to the anchor, which differs from parent.
            if (!syntheticRoot || syntheticRootAnchor == null || edgeParent != parent)
            {
                float sx = edgeParent.worldPivotX() / unitsPerBlock;
                float sy = edgeParent.worldPivotY() / unitsPerBlock;
                float sz = edgeParent.worldPivotZ() / unitsPerBlock;
                float ex = child.worldPivotX() / unitsPerBlock;
                float ey = child.worldPivotY() / unitsPerBlock;
                float ez = child.worldPivotZ() / unitsPerBlock;

                // Draw edge using the logical parent joint (or synthetic anchor if remapped).
                if (shouldRenderBoneLink(edgeParent, child, coreContext))
                {
                    drawBonePrism(poseStack, buffer, edgeParent, child, sx, sy, sz, ex, ey, ez, unitsPerBlock, coreContext);
                }
            }

            // Recurse with the real child joint so structure remains based on actual parent/child links.
            renderChildrenRecursive(poseStack, buffer, skeleton, child, unitsPerBlock, furthestAttachmentPoints, coreContext);
        }

        // Set only when a listed child id resolved to a joint, so a joint whose children are all
        // missing from the skeleton is still treated as a leaf.
        if (!renderedChild)
        {
            drawLeafTerminalPrism(poseStack, buffer, parent, unitsPerBlock, furthestAttachmentPoints.get(parent.id()), coreContext);
        }
    }

    /**
     * Draws the axis-aligned world bounds of the core joint as six flat faces. Other joints,
     * invalid bounds, or a box thinner than 0.001 blocks on any axis draw nothing.
     */
    private static void drawBodyVolumeBox(PoseStack poseStack,
                                          MultiBufferSource buffer,
                                          RigJoint joint,
                                          float unitsPerBlock,
                                          CoreDebugContext coreContext)
    {
        if (!isCoreJoint(joint, coreContext))
        {
            return;
        }

        RigBounds bounds = joint.worldBounds();
        if (bounds == null || !bounds.isValid())
        {
            return;
        }

        float minX = bounds.minX / unitsPerBlock;
        float minY = bounds.minY / unitsPerBlock;
        float minZ = bounds.minZ / unitsPerBlock;
        float maxX = bounds.maxX / unitsPerBlock;
        float maxY = bounds.maxY / unitsPerBlock;
        float maxZ = bounds.maxZ / unitsPerBlock;

        if (maxX - minX < 0.001F || maxY - minY < 0.001F || maxZ - minZ < 0.001F)
        {
            return;
        }

        Vector3f v000 = new Vector3f(minX, minY, minZ);
        Vector3f v001 = new Vector3f(minX, minY, maxZ);
        Vector3f v010 = new Vector3f(minX, maxY, minZ);
        Vector3f v011 = new Vector3f(minX, maxY, maxZ);
        Vector3f v100 = new Vector3f(maxX, minY, minZ);
        Vector3f v101 = new Vector3f(maxX, minY, maxZ);
        Vector3f v110 = new Vector3f(maxX, maxY, minZ);
        Vector3f v111 = new Vector3f(maxX, maxY, maxZ);

        // The box vertices are already in block units, and only the current pose matrix is
        // applied, so the box follows the caller's pose.
        VertexConsumer quads = buffer.m_6299_(XRAY_BONE_PRISMS);
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        putCapQuad(quads, matrix, v001, v101, v111, v011, CORE_BOX_R, CORE_BOX_G, CORE_BOX_B, CORE_BOX_A);
        putCapQuad(quads, matrix, v100, v000, v010, v110, CORE_BOX_R, CORE_BOX_G, CORE_BOX_B, CORE_BOX_A);
        putCapQuad(quads, matrix, v000, v001, v011, v010, CORE_BOX_R, CORE_BOX_G, CORE_BOX_B, CORE_BOX_A);
        putCapQuad(quads, matrix, v101, v100, v110, v111, CORE_BOX_R, CORE_BOX_G, CORE_BOX_B, CORE_BOX_A);
        putCapQuad(quads, matrix, v010, v011, v111, v110, CORE_BOX_R, CORE_BOX_G, CORE_BOX_B, CORE_BOX_A);
        putCapQuad(quads, matrix, v000, v100, v101, v001, CORE_BOX_R, CORE_BOX_G, CORE_BOX_B, CORE_BOX_A);
    }

    /**
     * Tapered prism for one bone. The base radius comes from the parent's local bounds and the tip
     * from the child's, scaled by 0.55 and capped at 0.68 of the base. Example at 16 units per
     * block with both bounds averaging 4 units: base = 0.25 × 0.09 = 0.0225. The tip candidate is
     * 0.0225 × 0.55 ≈ 0.0124, below 0.0225 × 0.68 ≈ 0.0153, so 0.0124 is passed on with limits
     * 0.008 and 0.0207.
     */
    private static void drawBonePrism(PoseStack poseStack,
                                      MultiBufferSource buffer,
                                      RigJoint parent,
                                      RigJoint child,
                                      float sx,
                                      float sy,
                                      float sz,
                                      float ex,
                                      float ey,
                                      float ez,
                                      float unitsPerBlock,
                                      CoreDebugContext coreContext)
    {
        Vector3f start = new Vector3f(sx, sy, sz);
        Vector3f end = new Vector3f(ex, ey, ez);
        float len = new Vector3f(end).sub(start).length();
        // Coincident pivots give no direction for the prism axis, so such a bone is dropped before
        // any radius work.
        if (len < 0.0001F)
        {
            return;
        }

        float baseRadius = estimateRadius(parent.localBounds(), len, unitsPerBlock);
        float tipCandidate = estimateRadius(child.localBounds(), len, unitsPerBlock) * 0.55F;
        float tipRadius = Mth.m_14036_(
            Math.min(baseRadius * 0.68F, tipCandidate),
            0.008F,
            baseRadius * 0.92F
        );

        drawPrism(poseStack, buffer, start, end, baseRadius, tipRadius, resolveBoneColor(parent, child, coreContext));
    }

    /**
     * Extends a childless limb joint past its pivot so that leaves stay visible. It aims first at
     * the joint's furthest attachment point, and falls back to the farthest face centre of its
     * world bounds when no point exists or the point sits on the pivot.
     */
    private static void drawLeafTerminalPrism(PoseStack poseStack,
                                              MultiBufferSource buffer,
                                              RigJoint joint,
                                              float unitsPerBlock,
                                              RigAttachmentPoint terminalPoint,
                                              CoreDebugContext coreContext)
    {
        if (!shouldRenderLeafTerminal(joint))
        {
            return;
        }

        Vector3f start = new Vector3f(
            joint.worldPivotX() / unitsPerBlock,
            joint.worldPivotY() / unitsPerBlock,
            joint.worldPivotZ() / unitsPerBlock
        );

        Vector3f end = null;
        if (terminalPoint != null)
        {
            end = new Vector3f(
                terminalPoint.worldX() / unitsPerBlock,
                terminalPoint.worldY() / unitsPerBlock,
                terminalPoint.worldZ() / unitsPerBlock
            );
        }

        // 0.0001 squared is 0.01 blocks; closer endpoints are treated as missing and replaced by
        // the bounds estimate, and if that is also missing or too close the leaf is skipped.
        if (end == null || squaredDistance(start, end) < 0.0001F)
        {
            end = estimateLeafEndpointFromBounds(joint, unitsPerBlock);
        }

        if (end == null || squaredDistance(start, end) < 0.0001F)
        {
            return;
        }

        float len = new Vector3f(end).sub(start).length();
        // Leaf prisms are slimmer than bones: the base uses 75% of the bounds-based radius, and
        // the tip target is 35% of that base, with limits of 0.006 and 78% of the base.
        float baseRadius = estimateRadius(joint.localBounds(), len, unitsPerBlock) * 0.75F;
        float tipRadius = Mth.m_14036_(baseRadius * 0.35F, 0.006F, baseRadius * 0.78F);

        drawPrism(poseStack, buffer, start, end, baseRadius, tipRadius, resolveLeafColor(joint, coreContext));
    }

    /**
     * Builds a truncated square pyramid from start to end. It forms an orthonormal frame (axis,
     * right, up), places four corners around each end, and emits four side quads and two caps into
     * the shared buffer under the current pose.
     */
    private static void drawPrism(PoseStack poseStack,
                                  MultiBufferSource buffer,
                                  Vector3f start,
                                  Vector3f end,
                                  float baseRadius,
                                  float tipRadius,
                                  PrismColor color)
    {
        Vector3f axis = new Vector3f(end).sub(start);
        float len = axis.length();
        if (len < 0.0001F)
        {
            return;
        }

        axis.div(len);
        // The reference vector must not be near-parallel to the axis or the cross product
        // vanishes. An axis with |y| above 0.95 uses +X instead of +Y, and the Z fallback below
        // covers anything still degenerate.
        Vector3f ref = Math.abs(axis.y) > 0.95F ? new Vector3f(1.0F, 0.0F, 0.0F) : new Vector3f(0.0F, 1.0F, 0.0F);
        Vector3f right = new Vector3f(axis).cross(ref);
        if (right.lengthSquared() < 0.00001F)
        {
            right.set(new Vector3f(axis).cross(0.0F, 0.0F, 1.0F));
        }
        if (right.lengthSquared() < 0.00001F)
        {
            return;
        }
        right.normalize();

        // right is perpendicular to axis and both are unit length, so up is already unit length;
        // the normalize only absorbs float drift.
        Vector3f up = new Vector3f(right).cross(axis).normalize();

        // Corners sit at ±radius along right and up, giving a square cross-section of side 2 ×
        // radius, so a corner lies radius × √2 from the axis.
        Vector3f b0 = corner(start, right, up, baseRadius, baseRadius);
        Vector3f b1 = corner(start, right, up, -baseRadius, baseRadius);
        Vector3f b2 = corner(start, right, up, -baseRadius, -baseRadius);
        Vector3f b3 = corner(start, right, up, baseRadius, -baseRadius);

        Vector3f t0 = corner(end, right, up, tipRadius, tipRadius);
        Vector3f t1 = corner(end, right, up, -tipRadius, tipRadius);
        Vector3f t2 = corner(end, right, up, -tipRadius, -tipRadius);
        Vector3f t3 = corner(end, right, up, tipRadius, -tipRadius);

        VertexConsumer quads = buffer.m_6299_(XRAY_BONE_PRISMS);
        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f matrix = pose.m_252922_();

        // Each side quad runs base-to-tip around the perimeter (0→1, 1→2, 2→3, 3→0) so that its
        // base and top colours line up with the prism ends.
        putSideQuad(quads, matrix, b0, b1, t1, t0, color);
        putSideQuad(quads, matrix, b1, b2, t2, t1, color);
        putSideQuad(quads, matrix, b2, b3, t3, t2, color);
        putSideQuad(quads, matrix, b3, b0, t0, t3, color);

        // The tip cap lists its corners in the reverse order of the base cap, giving the two caps
        // opposite winding.
        putCapQuad(quads, matrix, b0, b1, b2, b3, color.baseR(), color.baseG(), color.baseB(), color.baseA());
        putCapQuad(quads, matrix, t3, t2, t1, t0, color.topR(), color.topG(), color.topB(), color.topA());
    }

    /**
     * Maps a joint id to the attachment point farthest from that joint's world pivot. Points
     * without a joint id, points whose joint is missing, and points within 0.01 units of the pivot
     * are ignored.
     */
    private static Map<String, RigAttachmentPoint> buildFurthestAttachmentPoints(RigSkeleton skeleton)
    {
        Map<String, RigAttachmentPoint> furthest = new HashMap<>();
        Map<String, Float> bestDistanceSq = new HashMap<>();

        for (RigAttachmentPoint point : skeleton.attachmentPoints())
        {
            if (point == null || point.jointId() == null)
            {
                continue;
            }

            RigJoint joint = skeleton.getJoint(point.jointId());
            if (joint == null)
            {
                continue;
            }

            float dx = point.worldX() - joint.worldPivotX();
            float dy = point.worldY() - joint.worldPivotY();
            float dz = point.worldZ() - joint.worldPivotZ();
            float distSq = dx * dx + dy * dy + dz * dz;
            if (distSq < 0.0001F)
            {
                continue;
            }

            Float best = bestDistanceSq.get(point.jointId());
            // A strict greater-than keeps the first point seen when two are equally far, so ties
            // follow the order of skeleton.attachmentPoints().
            if (best == null || distSq > best)
            {
                bestDistanceSq.put(point.jointId(), distSq);
                furthest.put(point.jointId(), point);
            }
        }

        return furthest;
    }

    /**
     * Returns, in block units, whichever of the six face centres of the world bounds lies farthest
     * from the pivot, or null when the bounds are invalid or every face centre is within 0.01
     * units of it.
     */
    private static Vector3f estimateLeafEndpointFromBounds(RigJoint joint, float unitsPerBlock)
    {
        RigBounds b = joint.worldBounds();
        if (b == null || !b.isValid())
        {
            return null;
        }

        float px = joint.worldPivotX();
        float py = joint.worldPivotY();
        float pz = joint.worldPivotZ();
        float cx = b.centerX();
        float cy = b.centerY();
        float cz = b.centerZ();

        // Example: a pivot at (1, 0, 1) in a box from (0, 0, 0) to (2, 8, 2) gives top centre (1,
        // 8, 1) at distance² 64 but side centre (2, 4, 1) only 1 + 16 = 17, so the endpoint runs
        // up the long axis.
        float[][] candidates = {
            {cx, b.maxY, cz},
            {cx, b.minY, cz},
            {b.maxX, cy, cz},
            {b.minX, cy, cz},
            {cx, cy, b.maxZ},
            {cx, cy, b.minZ},
        };

        float bestDistSq = -1.0F;
        float bestX = px;
        float bestY = py;
        float bestZ = pz;

        for (float[] c : candidates)
        {
            float dx = c[0] - px;
            float dy = c[1] - py;
            float dz = c[2] - pz;
            float distSq = dx * dx + dy * dy + dz * dz;
            // Strict comparison means ties go to the earlier candidate, in the order +Y, −Y, +X,
            // −X, +Z, −Z.
            if (distSq > bestDistSq)
            {
                bestDistSq = distSq;
                bestX = c[0];
                bestY = c[1];
                bestZ = c[2];
            }
        }

        if (bestDistSq < 0.0001F)
        {
            return null;
        }

        return new Vector3f(bestX / unitsPerBlock, bestY / unitsPerBlock, bestZ / unitsPerBlock);
    }

    /**
     * Leaf prisms are drawn only for non-root joints whose limb type is one of the listed ones;
     * BODY, CORE, a null type and any unlisted type get none.
     */
    private static boolean shouldRenderLeafTerminal(RigJoint joint)
    {
        if (joint == null || joint.parentId() == null)
        {
            return false;
        }

        RigLimbType limbType = joint.limbType();
        if (limbType == null)
        {
            return false;
        }

        return limbType == RigLimbType.ARM
            || limbType == RigLimbType.LEG
            || limbType == RigLimbType.HEAD
            || limbType == RigLimbType.WING
            || limbType == RigLimbType.TAIL
            || limbType == RigLimbType.LIMB
            || limbType == RigLimbType.UNKNOWN;
    }

    /**
     * Picks the single highest-scoring eligible joint as the core. It returns EMPTY, which matches
     * no joint, when there are no joints or no eligible ones, and on a tie it keeps the first
     * candidate in joints() iteration order.
     */
    private static CoreDebugContext buildCoreDebugContext(RigSkeleton skeleton)
    {
        if (skeleton == null || skeleton.joints().isEmpty())
        {
            return CoreDebugContext.EMPTY;
        }

        List<RigJoint> candidates = new ArrayList<>();
        for (RigJoint joint : skeleton.joints().values())
        {
            if (!isEligibleCoreCandidate(skeleton, joint))
            {
                continue;
            }

            candidates.add(joint);
        }

        if (candidates.isEmpty())
        {
            return CoreDebugContext.EMPTY;
        }

        RigJoint best = null;
        float bestScore = Float.NEGATIVE_INFINITY;
        for (RigJoint candidate : candidates)
        {
            float score = computeCoreScore(candidate, candidates);
            if (score > bestScore)
            {
                bestScore = score;
                best = candidate;
            }
        }

        return best == null ? CoreDebugContext.EMPTY : new CoreDebugContext(best.id());
    }

    /**
     * Scores a candidate against every other candidate; how the weights trade off is set out on
     * the constants above. Example: 3 connected neighbours, an average centre distance of 5, local
     * bounds 4×4×4 and a BODY type give 3000 + 100 / 5.001 + √64 + 0.35 ≈ 3028.35.
     */
    private static float computeCoreScore(RigJoint candidate, List<RigJoint> nodes)
    {
        if (candidate == null || nodes == null || nodes.isEmpty())
        {
            return Float.NEGATIVE_INFINITY;
        }

        int connectedCount = 0;
        float distSum = 0.0F;
        int distCount = 0;
        RigBounds candidateBounds = candidate.worldBounds();

        for (RigJoint node : nodes)
        {
            if (node == null || node == candidate)
            {
                continue;
            }

            // Connectivity uses world bounds only, so a candidate whose world bounds are missing
            // or invalid scores no connections, though it can still win on the other terms.
            if (shouldConnectTopLevel(candidateBounds, node.worldBounds()))
            {
                connectedCount++;
            }

            float dist = jointCenterDistance(candidate, node);
            if (!Float.isFinite(dist))
            {
                continue;
            }

            distSum += dist;
            distCount++;
        }

        // When no distance is finite, centrality falls back to 1.0 (100 points) rather than
        // dividing by zero.
        float avgDist = distCount > 0 ? (distSum / distCount) : 0.0F;
        float centralityScore = distCount > 0 ? (1.0F / (avgDist + CORE_SCORE_EPSILON)) : 1.0F;
        // Volume is floored at 0.001 before the square root, so a candidate with no valid bounds
        // still scores √0.001 ≈ 0.032 here.
        float volumeScore = (float) Math.sqrt(Math.max(CORE_SCORE_EPSILON, estimateBoundsVolume(bestScoringBounds(candidate))));
        RigLimbType type = candidate.limbType();
        float boneTypeBonus = type == RigLimbType.BODY || type == RigLimbType.CORE
            ? CORE_SCORE_WEAK_NAME_BONUS
            : 0.0F;

        return connectedCount * CORE_SCORE_CONNECTIVITY_WEIGHT
            + centralityScore * CORE_SCORE_CENTRALITY_WEIGHT
            + volumeScore
            + boneTypeBonus;
    }

    /**
     * Prefers valid local bounds for the volume term and falls back to world bounds, which may
     * themselves be null or invalid; estimateBoundsVolume turns that case into 0.
     */
    private static RigBounds bestScoringBounds(RigJoint joint)
    {
        if (joint == null)
        {
            return null;
        }

        RigBounds local = joint.localBounds();
        if (local != null && local.isValid())
        {
            return local;
        }

        return joint.worldBounds();
    }

    /**
     * Distance between the centres chosen by jointCenterWorld; a non-finite coordinate yields NaN
     * or infinity, which computeCoreScore skips.
     */
    private static float jointCenterDistance(RigJoint a, RigJoint b)
    {
        Vector3f ca = jointCenterWorld(a);
        Vector3f cb = jointCenterWorld(b);
        float dx = ca.x - cb.x;
        float dy = ca.y - cb.y;
        float dz = ca.z - cb.z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Centre lookup in fallback order: world-bounds centre, then finite world pivot, then
     * local-bounds centre, then the origin, so a null is never returned.
     */
    private static Vector3f jointCenterWorld(RigJoint joint)
    {
        if (joint == null)
        {
            return new Vector3f();
        }

        RigBounds world = joint.worldBounds();
        if (world != null && world.isValid())
        {
            return new Vector3f(world.centerX(), world.centerY(), world.centerZ());
        }

        if (hasFiniteWorldPivot(joint))
        {
            return new Vector3f(joint.worldPivotX(), joint.worldPivotY(), joint.worldPivotZ());
        }

        RigBounds local = joint.localBounds();
        if (local != null && local.isValid())
        {
            return new Vector3f(local.centerX(), local.centerY(), local.centerZ());
        }

        return new Vector3f();
    }

    private static boolean hasFiniteWorldPivot(RigJoint joint)
    {
        if (joint == null)
        {
            return false;
        }

        return Float.isFinite(joint.worldPivotX())
            && Float.isFinite(joint.worldPivotY())
            && Float.isFinite(joint.worldPivotZ());
    }

    /**
     * A core candidate needs a finite pivot, bounds with positive size on every axis (world or
     * local), and must not itself be a synthetic root.
     */
    private static boolean isEligibleCoreCandidate(RigSkeleton skeleton, RigJoint joint)
    {
        if (joint == null || !hasFiniteWorldPivot(joint))
        {
            return false;
        }

        boolean hasGeometry = hasUsableBounds(joint.worldBounds()) || hasUsableBounds(joint.localBounds());
        if (!hasGeometry)
        {
            return false;
        }

        return !isSyntheticRootLink(skeleton, joint);
    }

    /**
     * Stricter than isValid alone: each axis must exceed 0.0001, so flat or zero-size boxes do not
     * count as geometry.
     */
    private static boolean hasUsableBounds(RigBounds bounds)
    {
        return bounds != null
            && bounds.isValid()
            && bounds.sizeX() > 0.0001F
            && bounds.sizeY() > 0.0001F
            && bounds.sizeZ() > 0.0001F;
    }

    /**
     * Chooses which child of a synthetic root stands in as the parent for its sibling edges. It
     * returns null only when no child id resolves, and the caller then draws ordinary edges.
     */
    private static RigJoint resolveSyntheticRootAnchor(RigSkeleton skeleton, RigJoint syntheticRoot, CoreDebugContext coreContext)
    {
        // The chosen core joint wins outright if it is a direct child, keeping the remapped edges
        // anchored where the core box is drawn.
        if (coreContext != null && coreContext.coreJointId() != null)
        {
            for (String childId : syntheticRoot.children())
            {
                RigJoint child = skeleton.getJoint(childId);
                if (isCoreJoint(child, coreContext))
                {
                    return child;
                }
            }
        }

        RigJoint preferredByType = null;
        RigJoint preferredByVolume = null;
        float bestVolume = -1.0F;
        for (String childId : syntheticRoot.children())
        {
            RigJoint child = skeleton.getJoint(childId);
            if (child == null)
            {
                continue;
            }

            RigLimbType limbType = child.limbType();
            if (preferredByType == null && (limbType == RigLimbType.BODY || limbType == RigLimbType.CORE))
            {
                preferredByType = child;
            }

            // A child without valid local bounds is kept only as a placeholder: any later child
            // with valid bounds beats it, because its volume is at least 0 and so above the
            // starting −1.
            RigBounds b = child.localBounds();
            if (b == null || !b.isValid())
            {
                if (preferredByVolume == null)
                {
                    preferredByVolume = child;
                }
                continue;
            }

            float volume = estimateBoundsVolume(b);
            if (volume > bestVolume)
            {
                bestVolume = volume;
                preferredByVolume = child;
            }
        }

        // Type beats volume: the first BODY or CORE child is used even when a sibling is larger.
        if (preferredByType != null)
        {
            return preferredByType;
        }

        return preferredByVolume;
    }

    /**
     * True only for a joint that has children and no valid local bounds and that is either the
     * skeleton root or has a source name matching a root pattern.
     */
    private static boolean isSyntheticRootLink(RigSkeleton skeleton, RigJoint parent)
    {
        if (skeleton == null || parent == null)
        {
            return false;
        }

        RigBounds b = parent.localBounds();
        boolean noGeometry = b == null || !b.isValid();
        if (!noGeometry || parent.children().isEmpty())
        {
            return false;
        }

        if (parent.id().equals(skeleton.rootId()))
        {
            return true;
        }

        String source = parent.sourceName();
        if (source == null)
        {
            return false;
        }

        // Case-insensitive match: for example "Hips_Root" lowercases to "hips_root" and matches
        // the suffix rule, while "rootbone" matches none of the three rules.
        String lower = source.toLowerCase();
        return lower.equals("root") || lower.startsWith("root_") || lower.endsWith("_root");
    }

    private static float squaredDistance(Vector3f a, Vector3f b)
    {
        float dx = a.x - b.x;
        float dy = a.y - b.y;
        float dz = a.z - b.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Offsets center by rightScale along right and upScale along up, leaving all three inputs
     * untouched.
     */
    private static Vector3f corner(Vector3f center, Vector3f right, Vector3f up, float rightScale, float upScale)
    {
        return new Vector3f(center)
            .add(new Vector3f(right).mul(rightScale))
            .add(new Vector3f(up).mul(upScale));
    }

    /**
     * Radius in blocks from bounds size: average extent × 0.09, passed with limits 0.006 and 0.09.
     * Without valid bounds it is based on the segment length × 0.07 instead, with limits 0.006 and
     * 0.07.
     */
    private static float estimateRadius(RigBounds bounds, float segmentLength, float unitsPerBlock)
    {
        if (bounds == null || !bounds.isValid())
        {
            return Mth.m_14036_(segmentLength * 0.07F, 0.006F, 0.07F);
        }

        float sx = bounds.sizeX() / unitsPerBlock;
        float sy = bounds.sizeY() / unitsPerBlock;
        float sz = bounds.sizeZ() / unitsPerBlock;
        float avg = (sx + sy + sz) / 3.0F;

        return Mth.m_14036_(avg * 0.09F, 0.006F, 0.09F);
    }

    /**
     * For bones, head colouring takes priority over core colouring, so a head bone attached to the
     * core is red.
     */
    private static PrismColor resolveBoneColor(RigJoint parent, RigJoint child, CoreDebugContext coreContext)
    {
        if (isHeadJoint(parent) || isHeadJoint(child))
        {
            return HEAD_PRISM_COLOR;
        }

        if (isCoreJoint(parent, coreContext) || isCoreJoint(child, coreContext))
        {
            return CORE_PRISM_COLOR;
        }

        return DEFAULT_PRISM_COLOR;
    }

    /**
     * For leaves the priority is reversed: a core leaf keeps the core colour even when its type is
     * HEAD.
     */
    private static PrismColor resolveLeafColor(RigJoint joint, CoreDebugContext coreContext)
    {
        if (isCoreJoint(joint, coreContext))
        {
            return CORE_PRISM_COLOR;
        }

        if (isHeadJoint(joint))
        {
            return HEAD_PRISM_COLOR;
        }

        return DEFAULT_PRISM_COLOR;
    }

    /**
     * Hides bones that join two BODY or CORE joints unless one end is the chosen core, leaving a
     * single emphasised torso hub instead of a tangle of body links.
     */
    private static boolean shouldRenderBoneLink(RigJoint parent, RigJoint child, CoreDebugContext coreContext)
    {
        if (parent == null || child == null)
        {
            return false;
        }

        if (isCoreJoint(parent, coreContext) || isCoreJoint(child, coreContext))
        {
            return true;
        }

        return !(isBodyJoint(parent) && isBodyJoint(child));
    }

    private static boolean isCoreJoint(RigJoint joint, CoreDebugContext coreContext)
    {
        return joint != null && coreContext != null && coreContext.isCore(joint.id());
    }

    /**
     * Two valid world boxes count as connected when they intersect or when the gap between them is
     * within a tolerance derived from their sizes.
     */
    private static boolean shouldConnectTopLevel(RigBounds a, RigBounds b)
    {
        if (a == null || b == null || !a.isValid() || !b.isValid())
        {
            return false;
        }

        RigBounds intersection = intersectBounds(a, b);
        if (intersection.isValid())
        {
            return true;
        }

        float gap = boundsGapDistance(a, b);
        // minExtent is the smaller of each box's thinner X/Y side, floored at 0.25, and Z is
        // ignored. Example: boxes of 2×3 and 4×1 give min(2, 1) = 1, so the tolerance is max(0.35,
        // 0.45) = 0.45; a gap of 0.4 connects but 0.5 does not.
        float minExtent = Math.max(
            0.25F,
            Math.min(
                Math.min(Math.max(CORE_SCORE_EPSILON, a.sizeX()), Math.max(CORE_SCORE_EPSILON, a.sizeY())),
                Math.min(Math.max(CORE_SCORE_EPSILON, b.sizeX()), Math.max(CORE_SCORE_EPSILON, b.sizeY()))
            )
        );
        float tolerance = Math.max(0.35F, minExtent * 0.45F);
        return gap <= tolerance;
    }

    /**
     * Returns a new RigBounds holding the overlap region, or the fresh unfilled instance when
     * either input is invalid or the boxes are disjoint on some axis.
     */
    private static RigBounds intersectBounds(RigBounds a, RigBounds b)
    {
        RigBounds out = new RigBounds();
        if (a == null || b == null || !a.isValid() || !b.isValid())
        {
            return out;
        }

        float minX = Math.max(a.minX, b.minX);
        float minY = Math.max(a.minY, b.minY);
        float minZ = Math.max(a.minZ, b.minZ);
        float maxX = Math.min(a.maxX, b.maxX);
        float maxY = Math.min(a.maxY, b.maxY);
        float maxZ = Math.min(a.maxZ, b.maxZ);

        // The strict comparison lets boxes that only touch produce a zero-thickness region, which
        // is then passed to include.
        if (minX > maxX || minY > maxY || minZ > maxZ)
        {
            return out;
        }

        out.include(minX, minY, minZ);
        out.include(maxX, maxY, maxZ);
        return out;
    }

    /**
     * Euclidean distance between the closest points of two boxes, combining the per-axis gaps; it
     * is 0 when they overlap on every axis.
     */
    private static float boundsGapDistance(RigBounds a, RigBounds b)
    {
        float gapX = axisGap(a.minX, a.maxX, b.minX, b.maxX);
        float gapY = axisGap(a.minY, a.maxY, b.minY, b.maxY);
        float gapZ = axisGap(a.minZ, a.maxZ, b.minZ, b.maxZ);
        return (float) Math.sqrt(gapX * gapX + gapY * gapY + gapZ * gapZ);
    }

    /**
     * Gap along one axis: the space between the intervals when they are apart, else 0.
     */
    private static float axisGap(float aMin, float aMax, float bMin, float bMax)
    {
        if (aMax < bMin)
        {
            return bMin - aMax;
        }
        if (bMax < aMin)
        {
            return aMin - bMax;
        }
        return 0.0F;
    }

    /**
     * Each side is floored at 0.001, so a flat but valid box still has a small positive volume;
     * invalid bounds give 0.
     */
    private static float estimateBoundsVolume(RigBounds bounds)
    {
        if (bounds == null || !bounds.isValid())
        {
            return 0.0F;
        }
        return Math.max(CORE_SCORE_EPSILON, bounds.sizeX())
            * Math.max(CORE_SCORE_EPSILON, bounds.sizeY())
            * Math.max(CORE_SCORE_EPSILON, bounds.sizeZ());
    }

    private static boolean isBodyJoint(RigJoint joint)
    {
        if (joint == null)
        {
            return false;
        }

        RigLimbType type = joint.limbType();
        return type == RigLimbType.BODY || type == RigLimbType.CORE;
    }

    private static boolean isHeadJoint(RigJoint joint)
    {
        return joint != null && joint.limbType() == RigLimbType.HEAD;
    }

    /**
     * Emits one side face as four vertices in the given order, with base colour on the two
     * start-end corners and top colour on the two far-end corners, so the render type's QUADS mode
     * groups them into one face.
     */
    private static void putSideQuad(VertexConsumer out,
                                    Matrix4f matrix,
                                    Vector3f b0,
                                    Vector3f b1,
                                    Vector3f t1,
                                    Vector3f t0,
                                    PrismColor color)
    {
        out.m_252986_(matrix, b0.x, b0.y, b0.z)
            .m_6122_(color.baseR(), color.baseG(), color.baseB(), color.baseA())
            .m_5752_();
        out.m_252986_(matrix, b1.x, b1.y, b1.z)
            .m_6122_(color.baseR(), color.baseG(), color.baseB(), color.baseA())
            .m_5752_();
        out.m_252986_(matrix, t1.x, t1.y, t1.z)
            .m_6122_(color.topR(), color.topG(), color.topB(), color.topA())
            .m_5752_();
        out.m_252986_(matrix, t0.x, t0.y, t0.z)
            .m_6122_(color.topR(), color.topG(), color.topB(), color.topA())
            .m_5752_();
    }

    /**
     * Emits four vertices in the given order with one flat colour; the caller's ordering sets the
     * quad's outline and winding.
     */
    private static void putCapQuad(VertexConsumer out,
                                   Matrix4f matrix,
                                   Vector3f v0,
                                   Vector3f v1,
                                   Vector3f v2,
                                   Vector3f v3,
                                   int r,
                                   int g,
                                   int b,
                                   int a)
    {
        out.m_252986_(matrix, v0.x, v0.y, v0.z).m_6122_(r, g, b, a).m_5752_();
        out.m_252986_(matrix, v1.x, v1.y, v1.z).m_6122_(r, g, b, a).m_5752_();
        out.m_252986_(matrix, v2.x, v2.y, v2.z).m_6122_(r, g, b, a).m_5752_();
        out.m_252986_(matrix, v3.x, v3.y, v3.z).m_6122_(r, g, b, a).m_5752_();
    }

    /**
     * Colour pair for one prism: base RGBA for the start end, top RGBA for the far end.
     */
    private record PrismColor(
        int baseR,
        int baseG,
        int baseB,
        int baseA,
        int topR,
        int topG,
        int topB,
        int topA
    )
    {
    }

    /**
     * Carries the id of the chosen core joint through the walk; EMPTY holds a null id, for which
     * isCore is false for every joint.
     */
    private record CoreDebugContext(String coreJointId)
    {
        private static final CoreDebugContext EMPTY = new CoreDebugContext(null);

        private boolean isCore(String jointId)
        {
            return coreJointId != null && coreJointId.equals(jointId);
        }
    }
}
