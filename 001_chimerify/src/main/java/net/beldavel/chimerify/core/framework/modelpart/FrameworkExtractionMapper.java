/*
 * Converts between two shapes of an extracted model: a flat map of ExtractedNode entries keyed by
 * path, as the backends produce it, and the framework-neutral ExtractedPartGraph tree of
 * ExtractedPartNode records. toExtractedPartGraph reads each entry's ChimerifyPart and recurses
 * through its children map via toGraphNode. toExtractedNodeMap goes the other way, building fresh
 * ChimerifyPart objects with toExtractedNodeRecursive, which also accumulates world matrices from
 * parent to child and computes local and world bounds. Children are sorted in both directions, and
 * both deep-copy face UV arrays so the two shapes never share them.
 */
package net.beldavel.chimerify.core.framework.modelpart;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.beldavel.chimerify.api.integration.ExtractedPartCube;
import net.beldavel.chimerify.api.integration.ExtractedPartGraph;
import net.beldavel.chimerify.api.integration.ExtractedPartNode;
import net.beldavel.chimerify.api.integration.PartTransform;
import net.beldavel.chimerify.core.client.rig.RigBounds;
import net.beldavel.chimerify.core.client.rig.RigTransforms;
import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.beldavel.chimerify.core.extraction.ExtractionContext;
import net.beldavel.chimerify.core.extraction.ExtractionMathUtils;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * Framework-neutral mapping between backend extraction graphs and extraction node maps.
 */
public final class FrameworkExtractionMapper {
    private FrameworkExtractionMapper() {
    }

    /**
     * Roots come out sorted by map key, so the same node map always yields the same root order;
     * entries with a null node or null part are dropped. A null or empty map gives a graph with an
     * empty root list, not a null one.
     */
    public static ExtractedPartGraph toExtractedPartGraph(
            String backendId,
            String frameworkName,
            Map<String, ExtractionContext.ExtractedNode> extractedNodes
    ) {
        if (extractedNodes == null || extractedNodes.isEmpty()) {
            return new ExtractedPartGraph(backendId, frameworkName, List.of());
        }

        List<Map.Entry<String, ExtractionContext.ExtractedNode>> ordered = new ArrayList<>(extractedNodes.entrySet());
        ordered.sort(Comparator.comparing(Map.Entry::getKey));

        List<ExtractedPartNode> roots = new ArrayList<>();
        for (Map.Entry<String, ExtractionContext.ExtractedNode> entry : ordered) {
            ExtractionContext.ExtractedNode node = entry.getValue();
            if (node == null || node.part() == null) {
                continue;
            }
            roots.add(toGraphNode(node.part()));
        }
        return new ExtractedPartGraph(backendId, frameworkName, roots);
    }

    /**
     * Rebuilds a path-keyed map in the tree's own root order, each root starting from an identity
     * world matrix, and stamps every rebuilt part with the given entity type and texture.
     */
    public static Map<String, ExtractionContext.ExtractedNode> toExtractedNodeMap(
            ExtractedPartGraph tree,
            net.minecraft.resources.ResourceLocation entityType,
            net.minecraft.resources.ResourceLocation texture
    ) {
        if (tree == null || tree.roots() == null || tree.roots().isEmpty()) {
            return Map.of();
        }

        Map<String, ExtractionContext.ExtractedNode> out = new LinkedHashMap<>();
        for (ExtractedPartNode root : tree.roots()) {
            ExtractionContext.ExtractedNode converted = toExtractedNodeRecursive(
                    root,
                    entityType,
                    texture,
                    new Matrix4f()
            );
            if (converted == null || converted.part() == null) {
                continue;
            }
            String key = converted.part().getSourcePath();
            // Every root with a blank stablePath comes back as "synthetic/root", so only the first
            // keeps that key; a later one is renamed "synthetic/root_" plus the current map size,
            // e.g. "synthetic/root_1" when one entry is already stored. Roots with non-blank paths
            // that repeat a key replace the earlier entry.
            if (key == null || key.isBlank() || (safe(root.stablePath()).isBlank() && out.containsKey(key))) {
                key = "synthetic/root_" + out.size();
                converted.part().setSourcePath(key);
            }
            out.put(key, converted);
        }
        return out;
    }

    /**
     * Base pivot, rotation and scale become the PartTransform, null cubes and null children are
     * skipped, and null strings become empty strings.
     */
    private static ExtractedPartNode toGraphNode(ChimerifyPart part) {
        if (part == null) {
            return null;
        }
        PartTransform transform = new PartTransform(
                part.basePivotX, part.basePivotY, part.basePivotZ,
                part.baseRotX, part.baseRotY, part.baseRotZ,
                part.scaleX, part.scaleY, part.scaleZ
        );

        List<ExtractedPartCube> cubes = new ArrayList<>();
        if (part.cubes != null) {
            for (ChimerifyPart.CubeDefinition cube : part.cubes) {
                if (cube == null) {
                    continue;
                }
                cubes.add(new ExtractedPartCube(
                        cube.originX,
                        cube.originY,
                        cube.originZ,
                        cube.sizeX,
                        cube.sizeY,
                        cube.sizeZ,
                        cube.texU,
                        cube.texV,
                        deepCopyFaceUvs(cube.faceUVs)
                ));
            }
        }

        List<ExtractedPartNode> children = new ArrayList<>();
        if (part.children != null && !part.children.isEmpty()) {
            // Children are ordered by their map key, not insertion order; the key itself is not
            // stored in the node, only the child's own raw child key.
            List<Map.Entry<String, ChimerifyPart>> orderedChildren = new ArrayList<>(part.children.entrySet());
            orderedChildren.sort(Comparator.comparing(Map.Entry::getKey));
            for (Map.Entry<String, ChimerifyPart> childEntry : orderedChildren) {
                ExtractedPartNode childNode = toGraphNode(childEntry.getValue());
                if (childNode != null) {
                    children.add(childNode);
                }
            }
        }

        return new ExtractedPartNode(
                safe(part.getSourcePath()),
                safe(part.getParentSourcePath()),
                safe(part.getOriginalName()),
                safe(part.getRawChildKey()),
                part.getChildIndex(),
                part.isStructuralPath(),
                part.isSyntheticNode(),
                part.isSyntheticEdge(),
                transform,
                cubes,
                children
        );
    }

    /**
     * parentWorld is the accumulated matrix of all ancestors; this node's matrix is built on a
     * copy of it and handed to the children, so each level composes on top of the one above.
     */
    private static ExtractionContext.ExtractedNode toExtractedNodeRecursive(
            ExtractedPartNode node,
            net.minecraft.resources.ResourceLocation entityType,
            net.minecraft.resources.ResourceLocation texture,
            Matrix4f parentWorld
    ) {
        if (node == null) {
            return null;
        }

        String sourcePath = safe(node.stablePath());
        // Blank paths fall back to "synthetic/root", which toExtractedNodeMap relies on when
        // spotting repeated synthetic roots.
        if (sourcePath.isBlank()) {
            sourcePath = "synthetic/root";
        }

        ChimerifyPart part = new ChimerifyPart(sourcePath, entityType, texture);
        part.setSourcePath(sourcePath);
        part.setParentSourcePath(safe(node.parentPath()));
        part.setOriginalName(safe(node.originalName()));
        // Without an original name the last path segment is used, e.g. "body/head" gives "head";
        // the display name and partName then follow this value.
        if (part.getOriginalName().isBlank()) {
            part.setOriginalName(deriveLastSegment(sourcePath));
        }
        part.setDisplayName(part.getOriginalName());
        part.setRawChildKey(safe(node.rawChildKey()));
        part.setChildIndex(node.childIndex());
        part.setStructuralPath(node.structuralPath());
        part.setSyntheticNode(node.syntheticNode());
        part.setSyntheticEdge(node.syntheticEdge());
        part.setLastSegment(deriveLastSegment(sourcePath));
        part.partName = part.getOriginalName();

        // A null transform counts as the identity; its values land in the part's base fields
        // before the world matrix is built from them.
        PartTransform transform = node.transform() != null ? node.transform() : PartTransform.identity();
        part.basePivotX = transform.pivotX();
        part.basePivotY = transform.pivotY();
        part.basePivotZ = transform.pivotZ();
        part.baseRotX = transform.rotX();
        part.baseRotY = transform.rotY();
        part.baseRotZ = transform.rotZ();
        part.scaleX = transform.scaleX();
        part.scaleY = transform.scaleY();
        part.scaleZ = transform.scaleZ();

        if (node.cubes() != null) {
            for (ExtractedPartCube cube : node.cubes()) {
                if (cube == null) {
                    continue;
                }
                ChimerifyPart.CubeDefinition definition = new ChimerifyPart.CubeDefinition(
                        cube.minX(),
                        cube.minY(),
                        cube.minZ(),
                        cube.sizeX(),
                        cube.sizeY(),
                        cube.sizeZ(),
                        cube.uvU(),
                        cube.uvV()
                );
                definition.faceUVs = deepCopyFaceUvs(cube.faceUvs());
                part.cubes.add(definition);
            }
        }

        // Copying leaves the parent's matrix untouched, since the same parentWorld instance is
        // passed to every sibling.
        Matrix4f worldTransform = new Matrix4f(parentWorld != null ? parentWorld : new Matrix4f());
        RigTransforms.applyPartTransform(
                worldTransform,
                part.basePivotX,
                part.basePivotY,
                part.basePivotZ,
                part.baseRotX,
                part.baseRotY,
                part.baseRotZ
        );
        // Scaling is applied only when at least one axis differs from exactly 1.0.
        if (part.scaleX != 1.0F || part.scaleY != 1.0F || part.scaleZ != 1.0F) {
            worldTransform.scale(part.scaleX, part.scaleY, part.scaleZ);
        }

        if (node.children() != null && !node.children().isEmpty()) {
            List<ExtractedPartNode> ordered = new ArrayList<>(node.children());
            // Children are processed in stablePath order; null paths sort as empty strings, so
            // they come first.
            ordered.sort(Comparator.comparing(child -> safe(child.stablePath())));
            for (ExtractedPartNode child : ordered) {
                ExtractionContext.ExtractedNode childNode = toExtractedNodeRecursive(child, entityType, texture, worldTransform);
                if (childNode == null || childNode.part() == null) {
                    continue;
                }
                // The child's map key is its raw key, else the last segment of its stablePath,
                // else a counter name such as "d2_i2" when two children are already attached; the
                // result is sanitized, and a key equal to an earlier child's replaces that child.
                String childKey = safe(child.rawChildKey());
                if (childKey.isBlank()) {
                    childKey = deriveLastSegment(safe(child.stablePath()));
                }
                if (childKey.isBlank()) {
                    childKey = "d" + Math.max(0, part.children.size()) + "_i" + Math.max(0, part.children.size());
                }
                childKey = sanitizeSegment(childKey);
                part.children.put(childKey, childNode.part());
            }
        }

        // Bounds are computed after cubes and children are attached; world bounds are the local
        // ones mapped through this node's accumulated matrix.
        RigBounds localBounds = ExtractionMathUtils.computeLocalBounds(part);
        RigBounds worldBounds = localBounds.transformed(worldTransform);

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

        return new ExtractionContext.ExtractedNode(part, worldTransform, localBounds, worldBounds, metadata);
    }

    /**
     * Keeps lowercase letters, digits, '_', ':' and '-'. For example " Left Arm/Upper " becomes
     * "left_arm_upper", and "a..b" becomes "a__b" and then "a_b" once underscore runs collapse.
     * Blank input gives "segment".
     */
    private static String sanitizeSegment(String value) {
        if (value == null || value.isBlank()) {
            return "segment";
        }
        String sanitized = value.trim()
                .toLowerCase(Locale.ROOT)
                .replace(' ', '_')
                .replace('\\', '_')
                .replace('/', '_');
        sanitized = sanitized.replaceAll("[^a-z0-9_:\\-]", "_");
        sanitized = sanitized.replaceAll("_+", "_");
        if (sanitized.isBlank()) {
            return "segment";
        }
        return sanitized;
    }

    /**
     * Backslashes count as separators, so "a\b/c" gives "c"; a path ending in a separator, such as
     * "body/", is returned whole because nothing follows the last slash.
     */
    private static String deriveLastSegment(String path) {
        if (path == null || path.isBlank()) {
            return "";
        }
        String normalized = path.replace('\\', '/');
        int slash = normalized.lastIndexOf('/');
        if (slash >= 0 && slash + 1 < normalized.length()) {
            return normalized.substring(slash + 1);
        }
        return normalized;
    }

    private static String safe(String value) {
        return value != null ? value : "";
    }

    /**
     * Each row gets its own array so the copy can be changed without touching the source; null
     * rows stay null and a null source gives null.
     */
    private static float[][] deepCopyFaceUvs(float[][] source) {
        if (source == null) {
            return null;
        }
        float[][] copy = new float[source.length][];
        for (int i = 0; i < source.length; i++) {
            if (source[i] == null) {
                continue;
            }
            copy[i] = new float[source[i].length];
            System.arraycopy(source[i], 0, copy[i], 0, source[i].length);
        }
        return copy;
    }
}
