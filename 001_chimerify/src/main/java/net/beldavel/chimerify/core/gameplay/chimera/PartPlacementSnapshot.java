/*
 * Records where a part and all its children sit (pivot, rotation and scale per axis) as a tree of
 * snapshots, each tagged with an identity string built from the part's entity type and source path
 * or gameplay key. fromPart builds the tree by walking a ChimerifyPart and its children depth
 * first. toTag writes each node under fixed keys with its children nested in a compound under
 * "children", and fromTag rebuilds the tree recursively from such a compound. Children are held in
 * a LinkedHashMap, so a tree built by fromPart keeps the part's child order. The accessor for
 * children returns the snapshot's own map rather than a copy.
 */
package net.beldavel.chimerify.core.gameplay.chimera;

import java.util.LinkedHashMap;
import java.util.Map;

import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.minecraft.nbt.CompoundTag;

public final class PartPlacementSnapshot {
    /**
     * These key names are the stored format: renaming one changes what toTag writes and what
     * fromTag reads, so tags written before the change would no longer line up.
     */
    private static final String TAG_SOURCE_IDENTITY = "sourceIdentity";
    private static final String TAG_PIVOT_X = "pivotX";
    private static final String TAG_PIVOT_Y = "pivotY";
    private static final String TAG_PIVOT_Z = "pivotZ";
    private static final String TAG_ROT_X = "rotX";
    private static final String TAG_ROT_Y = "rotY";
    private static final String TAG_ROT_Z = "rotZ";
    private static final String TAG_SCALE_X = "scaleX";
    private static final String TAG_SCALE_Y = "scaleY";
    private static final String TAG_SCALE_Z = "scaleZ";
    private static final String TAG_CHILDREN = "children";

    /**
     * Never null; built by fromPart it holds the buildPlacementIdentity result, which may be the
     * empty string.
     */
    private final String sourceIdentity;
    private final float basePivotX;
    private final float basePivotY;
    private final float basePivotZ;
    private final float baseRotX;
    private final float baseRotY;
    private final float baseRotZ;
    private final float scaleX;
    private final float scaleY;
    private final float scaleZ;
    private final Map<String, PartPlacementSnapshot> children;

    public PartPlacementSnapshot(String sourceIdentity,
                                 float basePivotX, float basePivotY, float basePivotZ,
                                 float baseRotX, float baseRotY, float baseRotZ,
                                 float scaleX, float scaleY, float scaleZ,
                                 Map<String, PartPlacementSnapshot> children) {
        // The children map is copied shallowly: later changes to the caller's map do not reach
        // this snapshot, but the child snapshots themselves are shared.
        this.sourceIdentity = sourceIdentity != null ? sourceIdentity : "";
        this.basePivotX = basePivotX;
        this.basePivotY = basePivotY;
        this.basePivotZ = basePivotZ;
        this.baseRotX = baseRotX;
        this.baseRotY = baseRotY;
        this.baseRotZ = baseRotZ;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.scaleZ = scaleZ;
        this.children = children != null ? new LinkedHashMap<>(children) : new LinkedHashMap<>();
    }

    public String sourceIdentity() { return sourceIdentity; }
    public float basePivotX() { return basePivotX; }
    public float basePivotY() { return basePivotY; }
    public float basePivotZ() { return basePivotZ; }
    public float baseRotX() { return baseRotX; }
    public float baseRotY() { return baseRotY; }
    public float baseRotZ() { return baseRotZ; }
    public float scaleX() { return scaleX; }
    public float scaleY() { return scaleY; }
    public float scaleZ() { return scaleZ; }
    public Map<String, PartPlacementSnapshot> children() { return children; }

    /**
     * Returns null only for a null part; any part, even one without children, yields a snapshot.
     */
    public static PartPlacementSnapshot fromPart(ChimerifyPart part) {
        if (part == null) return null;
        Map<String, PartPlacementSnapshot> childSnapshots = new LinkedHashMap<>();
        if (part.children != null && !part.children.isEmpty()) {
            for (Map.Entry<String, ChimerifyPart> entry : part.children.entrySet()) {
                // Entries with a null key or null part are dropped along with their subtrees.
                if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
                PartPlacementSnapshot childSnapshot = fromPart(entry.getValue());
                if (childSnapshot != null) {
                    childSnapshots.put(entry.getKey(), childSnapshot);
                }
            }
        }
        return new PartPlacementSnapshot(buildPlacementIdentity(part),
                part.basePivotX, part.basePivotY, part.basePivotZ,
                part.baseRotX, part.baseRotY, part.baseRotZ,
                part.scaleX, part.scaleY, part.scaleZ,
                childSnapshots);
    }

    /**
     * Example: entity token "wolf" and source path "body/head" give "entity:wolf|path:body/head".
     * Without a source path the gameplay identity key is used with no "path:" prefix, and with
     * neither the result is empty, whatever the entity type.
     */
    public static String buildPlacementIdentity(ChimerifyPart part) {
        if (part == null) return "";
        String sourcePath = part.getSourcePath();
        String entityToken = part.entityType != null ? part.entityType.toString() : "";
        if (sourcePath != null && !sourcePath.isEmpty()) {
            if (!entityToken.isEmpty()) {
                return "entity:" + entityToken + "|path:" + sourcePath;
            }
            return "path:" + sourcePath;
        }
        String gameplayIdentity = part.getGameplayIdentityKey();
        if (gameplayIdentity != null && !gameplayIdentity.isEmpty()) {
            if (!entityToken.isEmpty()) {
                return "entity:" + entityToken + "|" + gameplayIdentity;
            }
            return gameplayIdentity;
        }
        return "";
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        // Every node writes all ten values plus a children compound, even when it has no children.
        tag.m_128359_(TAG_SOURCE_IDENTITY, sourceIdentity);
        tag.m_128350_(TAG_PIVOT_X, basePivotX);
        tag.m_128350_(TAG_PIVOT_Y, basePivotY);
        tag.m_128350_(TAG_PIVOT_Z, basePivotZ);
        tag.m_128350_(TAG_ROT_X, baseRotX);
        tag.m_128350_(TAG_ROT_Y, baseRotY);
        tag.m_128350_(TAG_ROT_Z, baseRotZ);
        tag.m_128350_(TAG_SCALE_X, scaleX);
        tag.m_128350_(TAG_SCALE_Y, scaleY);
        tag.m_128350_(TAG_SCALE_Z, scaleZ);
        CompoundTag childrenTag = new CompoundTag();
        for (Map.Entry<String, PartPlacementSnapshot> entry : children.entrySet()) {
            // Null keys or values are skipped rather than written.
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            childrenTag.m_128365_(entry.getKey(), entry.getValue().toTag());
        }
        tag.m_128365_(TAG_CHILDREN, childrenTag);
        return tag;
    }

    public static PartPlacementSnapshot fromTag(CompoundTag tag) {
        if (tag == null) return null;
        Map<String, PartPlacementSnapshot> childSnapshots = new LinkedHashMap<>();
        CompoundTag childrenTag = tag.m_128469_(TAG_CHILDREN);
        // Each key in the children compound is read back as a child under the same key, recursing
        // through its own nested children compound.
        for (String key : childrenTag.m_128431_()) {
            PartPlacementSnapshot child = fromTag(childrenTag.m_128469_(key));
            if (child != null) {
                childSnapshots.put(key, child);
            }
        }
        // Identity, pivot and rotation are read without a presence check, while each scale axis
        // falls back to 1.0f when m_128441_ returns false for its key, so a tag without scale keys
        // loads as unscaled.
        return new PartPlacementSnapshot(
                tag.m_128461_(TAG_SOURCE_IDENTITY),
                tag.m_128457_(TAG_PIVOT_X),
                tag.m_128457_(TAG_PIVOT_Y),
                tag.m_128457_(TAG_PIVOT_Z),
                tag.m_128457_(TAG_ROT_X),
                tag.m_128457_(TAG_ROT_Y),
                tag.m_128457_(TAG_ROT_Z),
                tag.m_128441_(TAG_SCALE_X) ? tag.m_128457_(TAG_SCALE_X) : 1.0f,
                tag.m_128441_(TAG_SCALE_Y) ? tag.m_128457_(TAG_SCALE_Y) : 1.0f,
                tag.m_128441_(TAG_SCALE_Z) ? tag.m_128457_(TAG_SCALE_Z) : 1.0f,
                childSnapshots);
    }
}
