/*
 * Rebuilds every socket reachable from the extracted nodes. It first empties all socket lists,
 * then walks each root's child tree, composing world transforms downward and asking the resolver
 * for a geometric socket pair on every parent–child edge. It finally links separate top-level
 * nodes with synthetic sockets. One identity-based visited set is shared across all roots, so a
 * part reachable from several roots has its children processed only once.
 */
package net.beldavel.chimerify.core.sockets;

import static net.beldavel.chimerify.core.extraction.ExtractionMathUtils.computeLocalBounds;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.beldavel.chimerify.core.client.rig.RigBounds;
import net.beldavel.chimerify.core.client.rig.RigTransforms;
import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.beldavel.chimerify.core.extraction.ExtractionContext.ExtractedNode;

import org.joml.Matrix4f;

/**
 * Post-processing entry point for socket placement/orientation.
 */
public final class UnifiedSocketPostProcessor {

    private UnifiedSocketPostProcessor() {
    }

    public static void solve(Map<String, ExtractedNode> extractedNodes) {
        if (extractedNodes == null || extractedNodes.isEmpty()) return;
        // Clearing must come first, because the resolver only appends sockets and a second run
        // would otherwise duplicate every pair.
        clearExistingSockets(extractedNodes);
        AutoSocketResolver resolver = new AutoSocketResolver();
        Set<ChimerifyPart> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        for (ExtractedNode rootNode : extractedNodes.values()) {
            if (rootNode == null || rootNode.part() == null) continue;
            // Every input is copied or filled in when the node lacks it. World bounds come from
            // transforming the local bounds when they are absent.
            Matrix4f rootWorld = rootNode.worldTransform() != null
                    ? new Matrix4f(rootNode.worldTransform())
                    : composeWorldTransform(new Matrix4f(), rootNode.part());
            RigBounds rootLocalBounds = rootNode.localBounds() != null
                    ? rootNode.localBounds()
                    : computeLocalBounds(rootNode.part());
            RigBounds rootWorldBounds = rootNode.worldBounds() != null
                    ? rootNode.worldBounds()
                    : rootLocalBounds.transformed(rootWorld);
            solveRecursive(rootNode.part(), rootWorld, rootLocalBounds, rootWorldBounds, resolver, visited);
        }
        // Top-level linking runs after all tree sockets exist, and adds sockets on top of them.
        if (extractedNodes.size() > 1) {
            resolver.linkTopLevelSockets(extractedNodes);
        }
    }

    /**
     * Works pre-order: each child's socket pair is added before descending into that child. A part
     * is expanded only the first time it is seen, though a child reached through two parents still
     * gets a pair from each.
     */
    private static void solveRecursive(ChimerifyPart parent,
                                       Matrix4f parentWorld,
                                       RigBounds parentLocalBounds,
                                       RigBounds parentWorldBounds,
                                       AutoSocketResolver resolver,
                                       Set<ChimerifyPart> visited) {
        if (parent == null || resolver == null || visited == null) return;
        if (!visited.add(parent)) return;
        if (parent.children == null || parent.children.isEmpty()) return;
        for (ChimerifyPart child : parent.children.values()) {
            if (child == null) continue;
            // Child bounds are always recomputed from the part, and its world transform is
            // composed from the parent's.
            Matrix4f childWorld = composeWorldTransform(parentWorld, child);
            RigBounds childLocalBounds = computeLocalBounds(child);
            RigBounds childWorldBounds = childLocalBounds.transformed(childWorld);
            resolver.addAutoSocketPair(
                    parent,
                    child,
                    parentWorld,
                    childWorld,
                    parentLocalBounds,
                    childLocalBounds,
                    parentWorldBounds,
                    childWorldBounds,
                    false
            );
            solveRecursive(child, childWorld, childLocalBounds, childWorldBounds, resolver, visited);
        }
    }

    /**
     * Uses its own visited set so that parts shared between roots, or reached again through
     * cycles, are cleared once and the recursion ends.
     */
    private static void clearExistingSockets(Map<String, ExtractedNode> extractedNodes) {
        if (extractedNodes == null || extractedNodes.isEmpty()) return;
        Set<ChimerifyPart> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        for (ExtractedNode node : extractedNodes.values()) {
            clearRecursive(node != null ? node.part() : null, visited);
        }
    }

    private static void clearRecursive(ChimerifyPart part, Set<ChimerifyPart> visited) {
        if (part == null || visited == null) return;
        if (!visited.add(part)) return;
        if (part.sockets != null) {
            part.sockets.clear();
        }
        if (part.children == null || part.children.isEmpty()) return;
        for (ChimerifyPart child : part.children.values()) {
            clearRecursive(child, visited);
        }
    }

    /**
     * Starts from a copy of the parent matrix, or the identity for null, so the caller's matrix is
     * left unchanged. The pivot and rotation are applied first, then scale is multiplied on, so
     * scaling acts in the part's own frame. Unit scale is skipped.
     */
    public static Matrix4f composeWorldTransform(Matrix4f parentWorld, ChimerifyPart part) {
        Matrix4f out = new Matrix4f(parentWorld != null ? parentWorld : new Matrix4f());
        if (part == null) return out;
        RigTransforms.applyPartTransform(
                out,
                part.basePivotX,
                part.basePivotY,
                part.basePivotZ,
                part.baseRotX,
                part.baseRotY,
                part.baseRotZ
        );
        if (part.scaleX != 1.0F || part.scaleY != 1.0F || part.scaleZ != 1.0F) {
            out.scale(part.scaleX, part.scaleY, part.scaleZ);
        }
        return out;
    }
}
