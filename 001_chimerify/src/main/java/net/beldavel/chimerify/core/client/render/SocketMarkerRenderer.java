/*
 * Draws small wireframe icosahedra at the sockets of a part tree inside a GUI preview, colored by
 * a per-socket style or a hover highlight. The public entry points set up the preview transform
 * once, then a recursive walk visits each part, draws markers for its non-plug sockets and
 * descends into children under each child's pivot and rotation. Each marker is built from a shared
 * unit icosahedron whose edges are found once at class load. All line vertices go into one lines
 * buffer, which is flushed after the whole tree is walked.
 */
package net.beldavel.chimerify.core.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.beldavel.chimerify.core.client.rig.RigTransforms;
import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

public final class SocketMarkerRenderer {
    /**
     * Chooses the marker color for a non-hovered socket; a null style in the map is drawn with the
     * ATTACHABLE color but can be hidden when free sockets are turned off.
     */
    public enum SocketMarkerStyle {
        ATTACHABLE_TIGHT,
        ATTACHABLE,
        ATTACHABLE_LOOSE,
        OCCUPIED,
        BLOCKED
    }

    /**
     * Twelve unit-length vertices; this must be initialized before ICOSAHEDRON_EDGES, which reads
     * it, so the two declarations cannot swap order.
     */
    private static final float[][] ICOSAHEDRON_VERTICES = createUnitIcosahedronVertices();
    /**
     * Vertex index pairs, found by distance, that are drawn as line segments for every marker.
     */
    private static final int[][] ICOSAHEDRON_EDGES = createIcosahedronEdges(ICOSAHEDRON_VERTICES);

    private SocketMarkerRenderer() {
    }

    /**
     * Convenience overload that always shows free sockets and places children by their base pivot
     * and rotation.
     */
    public static void renderSocketMarkersInGui(PoseStack poseStack,
                                                ChimerifyPart rootPart,
                                                int centerX,
                                                int centerY,
                                                float scale,
                                                float previewYaw,
                                                float previewPitch,
                                                float centerOffsetX,
                                                float centerOffsetY,
                                                float centerOffsetZ,
                                                Map<ChimerifyPart, Map<Integer, SocketMarkerStyle>> socketStylesByPart,
                                                ChimerifyPart hoveredOwner,
                                                int hoveredSocketId,
                                                float markerScale) {
        renderSocketMarkersInGui(
                poseStack,
                rootPart,
                centerX,
                centerY,
                scale,
                previewYaw,
                previewPitch,
                centerOffsetX,
                centerOffsetY,
                centerOffsetZ,
                socketStylesByPart,
                hoveredOwner,
                hoveredSocketId,
                markerScale,
                true,
                PartTreeRenderer.TransformMode.BASE
        );
    }

    public static void renderSocketMarkersInGui(PoseStack poseStack,
                                                ChimerifyPart rootPart,
                                                int centerX,
                                                int centerY,
                                                float scale,
                                                float previewYaw,
                                                float previewPitch,
                                                float centerOffsetX,
                                                float centerOffsetY,
                                                float centerOffsetZ,
                                                Map<ChimerifyPart, Map<Integer, SocketMarkerStyle>> socketStylesByPart,
                                                ChimerifyPart hoveredOwner,
                                                int hoveredSocketId,
                                                float markerScale,
                                                boolean showFreeSockets,
                                                PartTreeRenderer.TransformMode mode) {
        if (rootPart == null) return;

        // Everything up to the final call on poseStack is scoped to this render, so the caller's
        // pose is left as it was.
        poseStack.m_85836_();
        // Moves to the GUI center point and lifts the markers to a depth of 241 in the GUI.
        poseStack.m_252880_(centerX, centerY, 241.0f);
        // Part data is in pixel units, so one block unit is scaled to scale*16 screen pixels;
        // socket and pivot values are divided by 16 below to match.
        poseStack.m_85841_(scale * 16.0f, scale * 16.0f, scale * 16.0f);
        // Yaw is offset by 180 degrees before pitch is applied, so a preview yaw of 0 faces the
        // model the other way around.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(previewYaw + 180.0f));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-previewPitch));
        // Shifts the model so that the given offset, in pixel units, ends up at the GUI center.
        poseStack.m_252880_(-centerOffsetX / 16.0f, -centerOffsetY / 16.0f, -centerOffsetZ / 16.0f);

        MultiBufferSource.BufferSource buffer = Minecraft.m_91087_().m_91269_().m_110104_();
        VertexConsumer lines = buffer.m_6299_(RenderType.m_110504_());

        // Keeps the marker size factor within 0.55 to 1.8; for example 2.5 becomes 1.8 and 0.3
        // becomes 0.55.
        float clampedScale = Math.max(0.55f, Math.min(1.8f, markerScale));

        renderSocketMarkersRecursive(
                poseStack,
                lines,
                rootPart,
                socketStylesByPart,
                hoveredOwner,
                hoveredSocketId,
                clampedScale,
                showFreeSockets,
                mode
        );

        // Flushes the lines batch here so that the markers are drawn under the current pose setup.
        buffer.m_109912_(RenderType.m_110504_());
        poseStack.m_85849_();
    }

    private static void renderSocketMarkersRecursive(PoseStack poseStack,
                                                     VertexConsumer lines,
                                                     ChimerifyPart part,
                                                     Map<ChimerifyPart, Map<Integer, SocketMarkerStyle>> socketStylesByPart,
                                                     ChimerifyPart hoveredOwner,
                                                     int hoveredSocketId,
                                                     float markerScale,
                                                     boolean showFreeSockets,
                                                     PartTreeRenderer.TransformMode mode) {
        if (part == null) return;

        if (part.sockets != null) {
            for (int i = 0; i < part.sockets.size(); i++) {
                ChimerifyPart.Socket socket = part.sockets.get(i);
                if (socket == null || socket.isPlug) continue;

                // Hover is matched by the owning part and the socket's list index; a plug at that
                // index is skipped before this check, so it never shows a hover marker.
                boolean hovered = part == hoveredOwner && i == hoveredSocketId;
                SocketMarkerStyle style = SocketMarkerStyle.ATTACHABLE;
                // If a part has no entry in a non-null map, its sockets are drawn only when
                // hovered.
                Map<Integer, SocketMarkerStyle> styles = socketStylesByPart != null ? socketStylesByPart.get(part) : null;
                if (styles != null && styles.containsKey(i)) {
                    style = styles.get(i);
                }

                // With a style map, only sockets listed in it (or the hovered one) are drawn
                boolean shouldRender = socketStylesByPart == null || (styles != null && styles.containsKey(i)) || hovered;
                if (!shouldRender) continue;
                // A map entry with a null value marks a free socket, which is hidden when
                // showFreeSockets is false unless that socket is hovered.
                if (!showFreeSockets && !hovered && style == null) continue;

                // Marker radius is the socket's clamped half size times the clamped marker scale;
                // a size-2 socket at scale 1.5 gives 2/48*1.5 = 0.0625.
                float half = socketMarkerHalfSize(socket) * markerScale;
                // Hovered markers are fully opaque; all others are slightly translucent.
                float alpha = hovered ? 1f : 0.9f;
                float r, g, b;
                if (hovered) {
                    r = 1f;
                    g = 0.95f;
                    b = 0.30f;
                } else {
                    // A null style falls back to ATTACHABLE here, which uses the default
                    // light-blue color.
                    switch (style != null ? style : SocketMarkerStyle.ATTACHABLE) {
                        case ATTACHABLE_TIGHT -> {
                            r = 0.38f;
                            g = 0.98f;
                            b = 0.55f;
                        }
                        case ATTACHABLE_LOOSE -> {
                            r = 0.85f;
                            g = 0.95f;
                            b = 0.42f;
                        }
                        case OCCUPIED -> {
                            r = 1f;
                            g = 0.58f;
                            b = 0.26f;
                        }
                        case BLOCKED -> {
                            r = 1f;
                            g = 0.36f;
                            b = 0.36f;
                        }
                        default -> {
                            r = 0.32f;
                            g = 0.86f;
                            b = 1f;
                        }
                    }
                }
                // Socket coordinates are in pixel units and are divided by 16 to match the
                // block-scaled pose.
                renderSocketIcosahedron(poseStack, lines,
                        socket.x / 16.0f, socket.y / 16.0f, socket.z / 16.0f,
                        half, r, g, b, alpha);
            }
        }

        if (part.children != null) {
            // Each child gets its own pushed pose, so one sibling's pivot and rotation never carry
            // over into the next sibling.
            for (ChimerifyPart child : part.children.values()) {
                poseStack.m_85836_();
                // BASE mode places children at their base pivot and base rotation; any other mode
                // uses the final values the part reports.
                if (mode == PartTreeRenderer.TransformMode.BASE) {
                    poseStack.m_252880_(child.basePivotX / 16.0f, child.basePivotY / 16.0f, child.basePivotZ / 16.0f);
                    RigTransforms.applyPartRotation(poseStack, child.baseRotX, child.baseRotY, child.baseRotZ);
                } else {
                    poseStack.m_252880_(child.getFinalPivotX() / 16.0f, child.getFinalPivotY() / 16.0f, child.getFinalPivotZ() / 16.0f);
                    RigTransforms.applyPartRotation(poseStack, child.getFinalRotX(), child.getFinalRotY(), child.getFinalRotZ());
                }
                renderSocketMarkersRecursive(poseStack, lines, child, socketStylesByPart, hoveredOwner, hoveredSocketId, markerScale, showFreeSockets, mode);
                poseStack.m_85849_();
            }
        }
    }

    /**
     * Converts socket size into a marker half size by dividing by 48 and clamping to 0.008 to
     * 0.10; size 0.2 gives 0.0042, which clamps to 0.008, and size 6 gives 0.125, which clamps to
     * 0.10.
     */
    private static float socketMarkerHalfSize(ChimerifyPart.Socket socket) {
        // A null socket would use 0.5, giving about 0.0104, although the recursive walk skips null
        // sockets before calling this.
        float base = socket != null ? socket.size : 0.5f;
        return Math.max(0.008f, Math.min(0.10f, base / 48.0f));
    }

    /**
     * Scales each unit vertex by r around the center (cx, cy, cz) and draws every edge as its own
     * segment, so shared vertices are emitted again for each edge.
     */
    private static void renderSocketIcosahedron(PoseStack poseStack,
                                                VertexConsumer lines,
                                                float cx,
                                                float cy,
                                                float cz,
                                                float r,
                                                float red,
                                                float green,
                                                float blue,
                                                float alpha) {
        for (int[] edge : ICOSAHEDRON_EDGES) {
            float[] va = ICOSAHEDRON_VERTICES[edge[0]];
            float[] vb = ICOSAHEDRON_VERTICES[edge[1]];
            renderLine(
                    poseStack,
                    lines,
                    cx + va[0] * r,
                    cy + va[1] * r,
                    cz + va[2] * r,
                    cx + vb[0] * r,
                    cy + vb[1] * r,
                    cz + vb[2] * r,
                    red,
                    green,
                    blue,
                    alpha
            );
        }
    }

    private static void renderLine(PoseStack poseStack,
                                   VertexConsumer lines,
                                   float x1,
                                   float y1,
                                   float z1,
                                   float x2,
                                   float y2,
                                   float z2,
                                   float r,
                                   float g,
                                   float b,
                                   float a) {
        // Both endpoints use the current top pose, so the transforms built up by the recursion
        // place the segment.
        PoseStack.Pose pose = poseStack.m_85850_();
        // Each segment is two vertices with a fixed up-facing normal.
        lines.m_252986_(pose.m_252922_(), x1, y1, z1).m_85950_(r, g, b, a).m_252939_(pose.m_252943_(), 0.0f, 1.0f, 0.0f).m_5752_();
        lines.m_252986_(pose.m_252922_(), x2, y2, z2).m_85950_(r, g, b, a).m_252939_(pose.m_252943_(), 0.0f, 1.0f, 0.0f).m_5752_();
    }

    private static float[][] createUnitIcosahedronVertices() {
        // Uses the golden ratio (about 1.618) for the standard icosahedron corners (±1, ±phi, 0)
        // and their cyclic permutations.
        float phi = (1.0f + (float) Math.sqrt(5.0)) * 0.5f;
        // Dividing by sqrt(1 + phi²), about 1.902, puts every vertex on the unit sphere: a is
        // about 0.526 and p about 0.851, and a² + p² = 1.
        float norm = (float) Math.sqrt(1.0f + phi * phi);
        float a = 1.0f / norm;
        float p = phi / norm;
        return new float[][]{
                {-a, p, 0f}, {a, p, 0f}, {-a, -p, 0f}, {a, -p, 0f},
                {0f, -a, p}, {0f, a, p}, {0f, -a, -p}, {0f, a, -p},
                {p, 0f, -a}, {p, 0f, a}, {-p, 0f, -a}, {-p, 0f, a}
        };
    }

    // Edges are the vertex pairs whose squared distance equals the smallest one
    private static int[][] createIcosahedronEdges(float[][] v) {
        List<int[]> edges = new ArrayList<>();
        // First pass finds the smallest squared distance; for the unit icosahedron this is (2a)²,
        // about 1.106, for example between the first two vertices.
        float minD2 = Float.POSITIVE_INFINITY;
        for (int i = 0; i < v.length; i++) {
            for (int j = i + 1; j < v.length; j++) {
                float d2 = ((v[i][0] - v[j][0]) * (v[i][0] - v[j][0]))
                        + ((v[i][1] - v[j][1]) * (v[i][1] - v[j][1]))
                        + ((v[i][2] - v[j][2]) * (v[i][2] - v[j][2]));
                if (d2 < minD2) {
                    minD2 = d2;
                }
            }
        }

        // The tolerance absorbs float rounding, so all pairs at the shortest distance are kept
        // while the longer distances are rejected; this gives the 30 edges of the icosahedron.
        float epsilon = 0.0005f;
        for (int i = 0; i < v.length; i++) {
            for (int j = i + 1; j < v.length; j++) {
                float d2 = ((v[i][0] - v[j][0]) * (v[i][0] - v[j][0]))
                        + ((v[i][1] - v[j][1]) * (v[i][1] - v[j][1]))
                        + ((v[i][2] - v[j][2]) * (v[i][2] - v[j][2]));
                if (Math.abs(d2 - minD2) <= epsilon) {
                    edges.add(new int[]{i, j});
                }
            }
        }

        return edges.toArray(new int[0][]);
    }
}
