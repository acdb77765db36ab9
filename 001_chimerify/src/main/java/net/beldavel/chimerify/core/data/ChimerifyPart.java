/*
 * Holds one node of a tree of model parts: its cube geometry and connection sockets, its base and
 * pose transforms, naming and identity data, and per-part stats, with child parts keyed by name.
 * Pose edits and shape edits set separate dirty flags, which a consumer reads and clears after
 * rebuilding. toNBT writes the whole subtree recursively and leaves out many defaulted fields.
 * fromNBT reads the subtree back, fills in those defaults and maps older slot names so older
 * payloads still load. Identity comes from the canonical slot, then the source path, then the part
 * name, and produces the gameplay identity key.
 */
package net.beldavel.chimerify.core.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.beldavel.chimerify.api.chimera.CanonicalPartSlot;
import net.beldavel.chimerify.api.chimera.IdentityMode;
import net.beldavel.chimerify.api.chimera.PlayerModelType;
import net.beldavel.chimerify.api.view.ChimeraPartView;
import net.beldavel.chimerify.core.config.ChimerifyConfig;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;

public class ChimerifyPart implements ChimeraPartView {
    /**
     * Matches a path segment of the form d<digits>_i<digits> that sits between the string start or
     * end and slashes. For example, "body/d2_i0/leg" and "d1_i3" match, while "body/d2_i0x" does
     * not. A match makes deriveIdentityMode choose STRUCTURAL_FALLBACK.
     */
    private static final Pattern STRUCTURAL_SEGMENT_PATTERN = Pattern.compile("(^|/)d\\d+_i\\d+($|/)");

    public static final int MAX_CUBES_PER_TREE = 150;
    public static final float MAX_CUBE_SIZE = 64.0f;
    public static final int MAX_TREE_DEPTH = 10;

    /**
     * partName is the fallback for sourcePath, originalName and the identity key. setSourcePath
     * and fromNBT fill it from the source path when it is empty.
     */
    public String partName;
    public ResourceLocation entityType;
    public ResourceLocation texture;

    /**
     * Base pivot and rotation are what toNBT saves. The pose fields below are offsets added on top
     * of them and are never written.
     */
    public float basePivotX, basePivotY, basePivotZ;
    public float baseRotX, baseRotY, baseRotZ;

    /**
     * Pose values start at zero, so the final transform equals the base until updatePose changes
     * it or a reset clears it.
     */
    public float poseOffsetX = 0, poseOffsetY = 0, poseOffsetZ = 0;
    public float poseRotX = 0, poseRotY = 0, poseRotZ = 0;

    // Generic scale multipliers.
    public float scaleX = 1.0f, scaleY = 1.0f, scaleZ = 1.0f;

    // Dirty Flags
    private transient boolean morphologyDirty = true; // Requires Re-Baking (Shape/Topology)
    /**
     * Both flags start true, so a freshly built or loaded part is baked and transformed on first
     * use. toNBT does not write them, so every part that fromNBT creates starts dirty again.
     */
    private transient boolean poseDirty = true;       // Requires Re-Transform (Position/Rotation)

    public boolean isMorphologyDirty() { return morphologyDirty; }
    public boolean isPoseDirty() { return poseDirty; }

    /**
     * Reshaping also invalidates the transform, so morphology dirt always implies pose dirt. The
     * reverse does not hold.
     */
    public void markMorphologyDirty() {
        this.morphologyDirty = true;
        this.poseDirty = true;
    }

    public void markPoseDirty() {
        this.poseDirty = true;
    }

    /**
     * Clears both flags together. Calling it after only a retransform would also drop a pending
     * rebake.
     */
    public void cleanDirtyFlags() {
        this.morphologyDirty = false;
        this.poseDirty = false;
    }

    /**
     * The final pivot is base plus pose offset. For example, a base of 4 with an offset of 2 gives
     * 6.
     */
    public float getFinalPivotX() { return basePivotX + poseOffsetX; }
    public float getFinalPivotY() { return basePivotY + poseOffsetY; }
    public float getFinalPivotZ() { return basePivotZ + poseOffsetZ; }
    /**
     * Rotations combine the same way, so poseRot is a delta on top of the base rotation rather
     * than an absolute angle.
     */
    public float getFinalRotX()   { return baseRotX + poseRotX; }
    public float getFinalRotY()   { return baseRotY + poseRotY; }
    public float getFinalRotZ()   { return baseRotZ + poseRotZ; }

    public void resetPose() {
        poseOffsetX = 0;
        poseOffsetY = 0;
        poseOffsetZ = 0;
        poseRotX = 0;
        poseRotY = 0;
        poseRotZ = 0;
        markPoseDirty();
    }

    /**
     * Resets this node, then every non-null descendant depth-first. Each node marks only its own
     * pose dirty.
     */
    public void resetPoseRecursive() {
        resetPose();
        if (children != null) {
            for (ChimerifyPart child : children.values()) {
                if (child != null) child.resetPoseRecursive();
            }
        }
    }

    /**
     * Pivot arguments are absolute positions, turned into offsets from the base. Rotation
     * arguments are stored as given, as deltas. For example, basePivotX 4 and pivotX 6 store an
     * offset of 2, so getFinalPivotX returns 6. But rotX 30 over baseRotX 10 gives a final
     * rotation of 40.
     */
    public void updatePose(float pivotX, float pivotY, float pivotZ, float rotX, float rotY, float rotZ) {
        poseOffsetX = pivotX - basePivotX;
        poseOffsetY = pivotY - basePivotY;
        poseOffsetZ = pivotZ - basePivotZ;
        poseRotX = rotX;
        poseRotY = rotY;
        poseRotZ = rotZ;
        markPoseDirty();
    }

    /**
     * cubes, sockets and children are public and mutable. Editing them directly sets no dirty
     * flag, so markMorphologyDirty has to be called separately to signal a rebake.
     */
    public List<CubeDefinition> cubes = new ArrayList<>();
    public List<Socket> sockets = new ArrayList<>();
    /**
     * Children keep insertion order in memory. toNBT writes them and fromNBT reads them sorted by
     * key, so a reloaded tree iterates its children alphabetically.
     */
    public Map<String, ChimerifyPart> children = new LinkedHashMap<>();

    public String elementTag;
    public int mutationLevel;

    // --- Naming/path data ---
    private String originalName = "";
    private String displayName = "";
    private String parentSourcePath = "";
    private String lastSegment = "";
    private boolean structuralPath;
    private String rawChildKey = "";
    private int childIndex = -1;
    private boolean syntheticNode;
    private boolean syntheticEdge;
    private boolean generatedFallbackSocket;
    /**
     * The confidence setter and fromNBT clamp confidence to 0..1. The index is kept at 1 or above.
     */
    private float canonicalConfidence;
    private int canonicalIndex = 1;
    /**
     * setNameHint clamps hint values to 0..1, and addFeatureFlag keeps flags free of duplicates
     * and empties. The getters return the live collections, so direct edits bypass both rules.
     */
    private final Map<String, Float> nameHints = new LinkedHashMap<>();
    private final List<String> featureFlags = new ArrayList<>();

    // --- Part profile ---
    public enum PartCategory { BODY, HEAD, LIMB }

    private PartCategory partCategory;
    public boolean isPrimaryBody;
    private String limbHint = "";
    private CanonicalPartSlot canonicalSlot;
    private String sourcePath = "";
    /**
     * setIdentityMode and fromNBT always store a non-null mode.
     */
    private IdentityMode identityMode = IdentityMode.CHILD_PATH;

    // --- Player model variant ---
    public PlayerModelType playerModelType = PlayerModelType.CLASSIC;

    // --- Per-part stat contributions ---
    private int statHealth;
    private int statIntellect;
    private int statAgility;
    private int statStrength;
    private int statAdaptivity;

    public PartCategory getPartCategory() { return partCategory; }
    public void setPartCategory(PartCategory c) { this.partCategory = c; }
    public String getLimbHint() { return limbHint != null ? limbHint : ""; }
    public void setLimbHint(String h) { this.limbHint = h != null ? h : ""; }
    public CanonicalPartSlot getCanonicalSlot() { return canonicalSlot; }
    /**
     * A non-null slot switches identity to CANONICAL. Passing null clears the slot but leaves the
     * mode unchanged, so getGameplayIdentityKey then falls through to the path form.
     */
    public void setCanonicalSlot(CanonicalPartSlot s) {
        this.canonicalSlot = s;
        if (s != null) {
            this.identityMode = IdentityMode.CANONICAL;
        }
    }
    public float getCanonicalConfidence() { return canonicalConfidence; }
    public void setCanonicalConfidence(float canonicalConfidence) {
        this.canonicalConfidence = Math.max(0.0f, Math.min(1.0f, canonicalConfidence));
    }
    public int getStatHealth() { return statHealth; }
    public int getStatIntellect() { return statIntellect; }
    public int getStatAgility() { return statAgility; }
    public int getStatStrength() { return statStrength; }
    public int getStatAdaptivity() { return statAdaptivity; }

    /**
     * Each value is clamped on its own. For example, 150 becomes 100 and -50 becomes -20.
     */
    public void setPartStatContributions(int health, int intellect, int agility, int strength, int adaptivity) {
        this.statHealth = clampPartStat(health);
        this.statIntellect = clampPartStat(intellect);
        this.statAgility = clampPartStat(agility);
        this.statStrength = clampPartStat(strength);
        this.statAdaptivity = clampPartStat(adaptivity);
    }

    public boolean hasPartStatContributions() {
        return statHealth != 0 || statIntellect != 0 || statAgility != 0 || statStrength != 0 || statAdaptivity != 0;
    }

    public int getCanonicalIndex() {
        return Math.max(1, canonicalIndex);
    }

    public void setCanonicalIndex(int canonicalIndex) {
        this.canonicalIndex = Math.max(1, canonicalIndex);
    }

    /**
     * Falls back to partName when no source path is set, and to "" when both are missing, so
     * callers never get null.
     */
    public String getSourcePath() {
        if (sourcePath != null && !sourcePath.isEmpty()) return sourcePath;
        return partName != null ? partName : "";
    }

    /**
     * Null is stored as "". If the part has no name yet, the path also becomes its name; an
     * existing name is kept.
     */
    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath != null ? sourcePath : "";
        if ((partName == null || partName.isEmpty()) && this.sourcePath != null && !this.sourcePath.isEmpty()) {
            this.partName = this.sourcePath;
        }
    }

    public String getOriginalName() { return originalName != null ? originalName : ""; }
    public void setOriginalName(String originalName) { this.originalName = originalName != null ? originalName : ""; }

    /**
     * Resolution order is the explicit display name, then the original name, then getSourcePath
     * with its own fallbacks.
     */
    public String getDisplayName() {
        if (displayName != null && !displayName.isEmpty()) return displayName;
        if (originalName != null && !originalName.isEmpty()) return originalName;
        return getSourcePath();
    }

    public void setDisplayName(String displayName) { this.displayName = displayName != null ? displayName : ""; }


    // ChimeraPartView adapters
    @Override public String elementTag() { return elementTag != null ? elementTag : ""; }
    /**
     * These adapters never return null. A missing tag gives "", a missing slot gives UNKNOWN and a
     * missing children map gives an empty list.
     */
    @Override public CanonicalPartSlot canonicalSlot() { return canonicalSlot != null ? canonicalSlot : CanonicalPartSlot.UNKNOWN; }
    @Override public int canonicalIndex() { return getCanonicalIndex(); }
    @Override public float size() { return getSize(); }
    @Override public Collection<? extends ChimeraPartView> children() { return children != null ? children.values() : List.of(); }
    public String getParentSourcePath() { return parentSourcePath != null ? parentSourcePath : ""; }
    public void setParentSourcePath(String parentSourcePath) { this.parentSourcePath = parentSourcePath != null ? parentSourcePath : ""; }
    public String getLastSegment() { return lastSegment != null ? lastSegment : ""; }
    public void setLastSegment(String lastSegment) { this.lastSegment = lastSegment != null ? lastSegment : ""; }
    public boolean isStructuralPath() { return structuralPath; }
    public void setStructuralPath(boolean structuralPath) { this.structuralPath = structuralPath; }
    public String getRawChildKey() { return rawChildKey != null ? rawChildKey : ""; }
    public void setRawChildKey(String rawChildKey) { this.rawChildKey = rawChildKey != null ? rawChildKey : ""; }
    public int getChildIndex() { return childIndex; }
    public void setChildIndex(int childIndex) { this.childIndex = childIndex; }
    public boolean isSyntheticNode() { return syntheticNode; }
    public void setSyntheticNode(boolean syntheticNode) { this.syntheticNode = syntheticNode; }
    public boolean isSyntheticEdge() { return syntheticEdge; }
    public void setSyntheticEdge(boolean syntheticEdge) { this.syntheticEdge = syntheticEdge; }
    public boolean hasGeneratedFallbackSocket() { return generatedFallbackSocket; }
    public void setGeneratedFallbackSocket(boolean generatedFallbackSocket) { this.generatedFallbackSocket = generatedFallbackSocket; }
    public java.util.Map<String, Float> getNameHints() { return nameHints; }
    /**
     * Null or empty keys are ignored. A repeated key overwrites the old value and keeps its first
     * insertion position. Values outside 0..1 are clamped, so 1.5 is stored as 1.
     */
    public void setNameHint(String key, float value) {
        if (key == null || key.isEmpty()) return;
        nameHints.put(key, Math.max(0.0f, Math.min(1.0f, value)));
    }
    public List<String> getFeatureFlags() { return featureFlags; }
    /**
     * Null, empty and already-present flags are ignored, so the list keeps first-seen order
     * without duplicates.
     */
    public void addFeatureFlag(String flag) {
        if (flag == null || flag.isEmpty()) return;
        if (!featureFlags.contains(flag)) featureFlags.add(flag);
    }

    public IdentityMode getIdentityMode() {
        if (identityMode != null) return identityMode;
        return deriveIdentityMode(canonicalSlot, getSourcePath(), partName);
    }

    public void setIdentityMode(IdentityMode mode) {
        this.identityMode = mode != null ? mode : deriveIdentityMode(canonicalSlot, getSourcePath(), partName);
    }

    /** Gameplay identity key (never falls back to the display name). */
    public String getGameplayIdentityKey() {
        // In CANONICAL mode with a slot, a HEAD slot at index 2 gives "slot:HEAD#2". CANONICAL
        // mode with no slot falls through to the path form: "path:" plus getSourcePath, which
        // already falls back to partName. A part with neither path nor name yields "unknown".
        if (getIdentityMode() == IdentityMode.CANONICAL && canonicalSlot != null) {
            return "slot:" + canonicalSlot.name() + "#" + getCanonicalIndex();
        }
        String path = getSourcePath();
        if (path != null && !path.isEmpty()) return "path:" + path;
        if (partName != null && !partName.isEmpty()) return "legacy:" + partName;
        return "unknown";
    }

    public ChimerifyPart() {
    }

    /**
     * Seeds the source path, original name and last segment from the one name; for example,
     * "body/arm/hand" gives the last segment "hand". Transforms stay at zero and the part starts
     * dirty.
     */
    public ChimerifyPart(String partName, ResourceLocation entityType, ResourceLocation texture) {
        this.partName = partName;
        this.sourcePath = partName != null ? partName : "";
        this.originalName = partName != null ? partName : "";
        this.lastSegment = deriveLastSegment(this.sourcePath, this.originalName);
        this.entityType = entityType;
        this.texture = texture;
    }

    /**
     * An axis-aligned box given by an origin and per-axis sizes, plus a texture offset.
     */
    public static class CubeDefinition {
        public float originX, originY, originZ;
        public float sizeX, sizeY, sizeZ;
        public float texU, texV;

        /**
         * Optional per-face UV overrides.
         * Expected format: [6][u0,v0,u1,v1].
         */
        public float[][] faceUVs;

        public CubeDefinition() {
        }

        public CubeDefinition(float ox, float oy, float oz, float sx, float sy, float sz, float u, float v) {
            this.originX = ox;
            this.originY = oy;
            this.originZ = oz;
            this.sizeX = sx;
            this.sizeY = sy;
            this.sizeZ = sz;
            this.texU = u;
            this.texV = v;
        }

        /**
         * Stores each field under a short key. Face UVs go into the "fUV" list only when all six
         * faces are present with at least four values each. Each list entry carries its face index
         * under "i".
         */
        public CompoundTag toNBT() {
            CompoundTag tag = new CompoundTag();
            tag.m_128350_("oX", originX);
            tag.m_128350_("oY", originY);
            tag.m_128350_("oZ", originZ);
            tag.m_128350_("sX", sizeX);
            tag.m_128350_("sY", sizeY);
            tag.m_128350_("sZ", sizeZ);
            tag.m_128350_("tU", texU);
            tag.m_128350_("tV", texV);

            if (hasFaceUVs()) {
                ListTag faces = new ListTag();
                for (int i = 0; i < 6; i++) {
                    float[] uv = faceUVs[i];
                    if (uv == null || uv.length < 4) continue;
                    CompoundTag faceTag = new CompoundTag();
                    faceTag.m_128405_("i", i);
                    faceTag.m_128350_("u0", uv[0]);
                    faceTag.m_128350_("v0", uv[1]);
                    faceTag.m_128350_("u1", uv[2]);
                    faceTag.m_128350_("v1", uv[3]);
                    faces.add(faceTag);
                }
                if (!faces.isEmpty()) tag.m_128365_("fUV", faces);
            }
            return tag;
        }

        /**
         * Reading tolerates partial face data. Entries without an index, or with an index outside
         * 0..5, are dropped. Faces not listed stay all zeros. faceUVs is set as soon as at least
         * one valid face was read, so a load yields six faces even when fewer were stored.
         */
        public static CubeDefinition fromNBT(CompoundTag tag) {
            CubeDefinition cube = new CubeDefinition(
                    tag.m_128457_("oX"), tag.m_128457_("oY"), tag.m_128457_("oZ"),
                    tag.m_128457_("sX"), tag.m_128457_("sY"), tag.m_128457_("sZ"),
                    tag.m_128457_("tU"), tag.m_128457_("tV")
            );

            // 9 = list tag, 10 = compound tag
            if (tag.m_128425_("fUV", 9)) {
                ListTag faces = tag.m_128437_("fUV", 10);
                float[][] parsed = new float[6][4];
                boolean hasAny = false;
                for (int i = 0; i < faces.size(); i++) {
                    CompoundTag faceTag = faces.m_128728_(i);
                    if (!faceTag.m_128441_("i")) continue;
                    int idx = faceTag.m_128451_("i");
                    if (idx < 0 || idx >= 6) continue;
                    parsed[idx][0] = faceTag.m_128457_("u0");
                    parsed[idx][1] = faceTag.m_128457_("v0");
                    parsed[idx][2] = faceTag.m_128457_("u1");
                    parsed[idx][3] = faceTag.m_128457_("v1");
                    hasAny = true;
                }
                if (hasAny) cube.faceUVs = parsed;
            }

            return cube;
        }

        /**
         * Requires the array and each of its first six faces to be present with at least four
         * values. One short or missing face turns off the whole override on save.
         */
        private boolean hasFaceUVs() {
            if (faceUVs == null || faceUVs.length < 6) return false;
            for (int i = 0; i < 6; i++) {
                float[] uv = faceUVs[i];
                if (uv == null || uv.length < 4) return false;
            }
            return true;
        }
    }

    /**
     * A connection point made of a position, the nx/ny/nz vector, a size, a plug flag and the way
     * it was generated.
     */
    public static class Socket {
        public float x, y, z;
        public float nx, ny, nz;
        public float size;
        public boolean isPlug;

        public enum SocketGenerationMode {
            GEOMETRIC,
            SYNTHETIC_TOPOLOGY,
            FALLBACK_REPAIR
        }

        public SocketGenerationMode generationMode = SocketGenerationMode.GEOMETRIC;

        public Socket() {
        }

        public Socket(float x, float y, float z, float nx, float ny, float nz, float size, boolean isPlug) {
            this(x, y, z, nx, ny, nz, size, isPlug, SocketGenerationMode.GEOMETRIC);
        }

        /**
         * A null generation mode falls back to GEOMETRIC, so generationMode is non-null after
         * construction.
         */
        public Socket(float x, float y, float z, float nx, float ny, float nz, float size, boolean isPlug, SocketGenerationMode generationMode) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.nx = nx;
            this.ny = ny;
            this.nz = nz;
            this.size = size;
            this.isPlug = isPlug;
            this.generationMode = generationMode != null ? generationMode : SocketGenerationMode.GEOMETRIC;
        }

        /**
         * The mode is written by name, so renaming an enum constant makes older saves load as
         * GEOMETRIC.
         */
        public CompoundTag toNBT() {
            CompoundTag tag = new CompoundTag();
            tag.m_128350_("x", x);
            tag.m_128350_("y", y);
            tag.m_128350_("z", z);
            tag.m_128350_("nx", nx);
            tag.m_128350_("ny", ny);
            tag.m_128350_("nz", nz);
            tag.m_128350_("size", size);
            tag.m_128379_("isPlug", isPlug);
            if (generationMode != null) {
                tag.m_128359_("mode", generationMode.name());
            }
            return tag;
        }

        /**
         * A missing "mode" keeps the constructor default, GEOMETRIC. An unknown name also gives
         * GEOMETRIC instead of failing the load.
         */
        public static Socket fromNBT(CompoundTag tag) {
            Socket socket = new Socket(
                    tag.m_128457_("x"), tag.m_128457_("y"), tag.m_128457_("z"),
                    tag.m_128457_("nx"), tag.m_128457_("ny"), tag.m_128457_("nz"),
                    tag.m_128457_("size"), tag.m_128471_("isPlug")
            );
            if (tag.m_128441_("mode")) {
                try {
                    socket.generationMode = SocketGenerationMode.valueOf(tag.m_128461_("mode"));
                } catch (IllegalArgumentException ignored) {
                    socket.generationMode = SocketGenerationMode.GEOMETRIC;
                }
            }
            return socket;
        }
    }

    /**
     * Writes this node and, recursively, its whole subtree into one compound. Base transforms and
     * scale are saved, but pose offsets and dirty flags are not. Optional strings, flags and
     * indices are written only when they differ from the defaults fromNBT assumes.
     */
    public CompoundTag toNBT() {
        CompoundTag tag = new CompoundTag();
        String effectivePath = getSourcePath();
        // An empty partName is replaced by the effective source path, so the written name is never
        // null.
        String effectivePartName = (partName == null || partName.isEmpty()) ? effectivePath : partName;

        tag.m_128359_("partName", effectivePartName != null ? effectivePartName : "");
        // Placeholder identifiers stand in for a missing entity type or texture, so fromNBT always
        // finds a value to build a ResourceLocation from.
        tag.m_128359_("entityType", entityType != null ? entityType.toString() : "minecraft:unknown");
        tag.m_128359_("texture", texture != null ? texture.toString() : "minecraft:textures/misc/unknown_server.png");

        if (effectivePath != null && !effectivePath.isEmpty()) tag.m_128359_("sourcePath", effectivePath);
        if (originalName != null && !originalName.isEmpty()) tag.m_128359_("originalName", originalName);
        if (displayName != null && !displayName.isEmpty()) tag.m_128359_("displayName", displayName);
        if (parentSourcePath != null && !parentSourcePath.isEmpty()) tag.m_128359_("parentSourcePath", parentSourcePath);
        if (lastSegment != null && !lastSegment.isEmpty()) tag.m_128359_("lastSegment", lastSegment);
        if (rawChildKey != null && !rawChildKey.isEmpty()) tag.m_128359_("rawChildKey", rawChildKey);
        // childIndex is written only when non-negative. -1 means no index, and fromNBT restores it
        // when the key is absent.
        if (childIndex >= 0) tag.m_128405_("childIndex", childIndex);
        if (structuralPath) tag.m_128379_("structuralPath", true);
        if (syntheticNode) tag.m_128379_("syntheticNode", true);
        if (syntheticEdge) tag.m_128379_("syntheticEdge", true);
        if (generatedFallbackSocket) tag.m_128379_("generatedFallbackSocket", true);

        tag.m_128350_("pivotX", basePivotX);
        tag.m_128350_("pivotY", basePivotY);
        tag.m_128350_("pivotZ", basePivotZ);
        tag.m_128350_("scX", scaleX);
        tag.m_128350_("scY", scaleY);
        tag.m_128350_("scZ", scaleZ);
        tag.m_128350_("rotX", baseRotX);
        tag.m_128350_("rotY", baseRotY);
        tag.m_128350_("rotZ", baseRotZ);

        ListTag cubeList = new ListTag();
        // Null cubes and sockets are skipped, so after a load later entries sit at lower positions
        // than they did in memory.
        for (CubeDefinition cube : cubes) {
            if (cube != null) cubeList.add(cube.toNBT());
        }
        tag.m_128365_("cubes", cubeList);

        ListTag socketList = new ListTag();
        for (Socket socket : sockets) {
            if (socket != null) socketList.add(socket.toNBT());
        }
        tag.m_128365_("sockets", socketList);

        if (elementTag != null) tag.m_128359_("element", elementTag);
        tag.m_128405_("mutation", mutationLevel);

        // Part profile
        if (partCategory != null) tag.m_128359_("partCategory", partCategory.name());
        if (isPrimaryBody) tag.m_128379_("isPrimaryBody", true);
        if (limbHint != null && !limbHint.isEmpty()) tag.m_128359_("limbHint", limbHint);
        if (canonicalSlot != null) tag.m_128359_("canonicalSlot", canonicalSlot.name());
        // Defaults are left out: index 1 and confidence 0 are what fromNBT restores when these
        // keys are absent.
        if (canonicalIndex > 1) tag.m_128405_("canonicalIndex", canonicalIndex);
        if (canonicalConfidence > 0.0f) tag.m_128350_("canonicalConfidence", canonicalConfidence);
        if (hasPartStatContributions()) {
            CompoundTag partStats = new CompoundTag();
            partStats.m_128405_("health", statHealth);
            partStats.m_128405_("intellect", statIntellect);
            partStats.m_128405_("agility", statAgility);
            partStats.m_128405_("strength", statStrength);
            partStats.m_128405_("adaptivity", statAdaptivity);
            tag.m_128365_("partStats", partStats);
        }
        // The mode is resolved through getIdentityMode and saved explicitly, so it is not
        // re-derived on load.
        IdentityMode mode = getIdentityMode();
        if (mode != null) {
            tag.m_128359_("identityMode", mode.name());
        }
        if (!nameHints.isEmpty()) {
            CompoundTag hintsTag = new CompoundTag();
            for (java.util.Map.Entry<String, Float> hint : nameHints.entrySet()) {
                // Skips null or empty keys and null values. The hints compound is dropped entirely
                // if no entry survives.
                if (hint.getKey() == null || hint.getKey().isEmpty() || hint.getValue() == null) continue;
                hintsTag.m_128350_(hint.getKey(), hint.getValue());
            }
            if (!hintsTag.m_128456_()) {
                tag.m_128365_("nameHints", hintsTag);
            }
        }
        if (!featureFlags.isEmpty()) {
            // Each flag is wrapped in a compound under "v" because fromNBT reads the list back as
            // a list of compounds.
            ListTag flags = new ListTag();
            for (String flag : featureFlags) {
                if (flag == null || flag.isEmpty()) continue;
                CompoundTag ft = new CompoundTag();
                ft.m_128359_("v", flag);
                flags.add(ft);
            }
            if (!flags.isEmpty()) tag.m_128365_("featureFlags", flags);
        }

        // Keys are sorted, so the same tree always serializes its children in the same order
        // whatever the insertion order.
        CompoundTag childrenTag = new CompoundTag();
        List<String> childKeys = new ArrayList<>(children.keySet());
        childKeys.sort(String::compareTo);
        for (String name : childKeys) {
            ChimerifyPart child = children.get(name);
            if (name != null && child != null) {
                childrenTag.m_128365_(name, child.toNBT());
            }
        }
        tag.m_128365_("children", childrenTag);

        if (playerModelType != null) tag.m_128359_("playerModelType", playerModelType.name());

        return tag;
    }

    /**
     * Rebuilds a node and its subtree, and the order of steps matters. Names and source path are
     * resolved first because the last segment, canonical slot and identity mode are derived from
     * them. The slot is resolved before the identity mode and part category because both depend on
     * it.
     */
    public static ChimerifyPart fromNBT(CompoundTag tag) {
        ChimerifyPart part = new ChimerifyPart();
        part.partName = tag.m_128461_("partName");
        if (tag.m_128441_("sourcePath")) {
            part.sourcePath = tag.m_128461_("sourcePath");
        } else {
            // Without a stored source path, the part name is used, which matches getSourcePath.
            part.sourcePath = part.partName != null ? part.partName : "";
        }
        part.originalName = tag.m_128441_("originalName") ? tag.m_128461_("originalName") : (part.partName != null ? part.partName : "");
        part.displayName = tag.m_128441_("displayName") ? tag.m_128461_("displayName") : "";
        part.parentSourcePath = tag.m_128441_("parentSourcePath") ? tag.m_128461_("parentSourcePath") : "";
        // For example, the source path "body/arm/hand" with no stored segment gives "hand".
        part.lastSegment = tag.m_128441_("lastSegment") ? tag.m_128461_("lastSegment") : deriveLastSegment(part.sourcePath, part.originalName);
        part.rawChildKey = tag.m_128441_("rawChildKey") ? tag.m_128461_("rawChildKey") : "";
        part.childIndex = tag.m_128441_("childIndex") ? tag.m_128451_("childIndex") : -1;
        part.structuralPath = tag.m_128471_("structuralPath");
        part.syntheticNode = tag.m_128471_("syntheticNode");
        part.syntheticEdge = tag.m_128471_("syntheticEdge");
        part.generatedFallbackSocket = tag.m_128471_("generatedFallbackSocket");
        // A payload with a path but no name gets the path as its name, which matches
        // setSourcePath.
        if ((part.partName == null || part.partName.isEmpty()) && part.sourcePath != null && !part.sourcePath.isEmpty()) {
            part.partName = part.sourcePath;
        }
        part.entityType = new ResourceLocation(tag.m_128461_("entityType"));
        part.texture = new ResourceLocation(tag.m_128461_("texture"));

        part.basePivotX = tag.m_128457_("pivotX");
        part.basePivotY = tag.m_128457_("pivotY");
        part.basePivotZ = tag.m_128457_("pivotZ");
        // The scale keys are checked for presence, so payloads that lack them keep a neutral scale
        // of 1.
        part.scaleX = tag.m_128441_("scX") ? tag.m_128457_("scX") : 1.0f;
        part.scaleY = tag.m_128441_("scY") ? tag.m_128457_("scY") : 1.0f;
        part.scaleZ = tag.m_128441_("scZ") ? tag.m_128457_("scZ") : 1.0f;
        part.baseRotX = tag.m_128457_("rotX");
        part.baseRotY = tag.m_128457_("rotY");
        part.baseRotZ = tag.m_128457_("rotZ");

        ListTag cubeList = tag.m_128437_("cubes", 10);
        for (int i = 0; i < cubeList.size(); i++) {
            part.cubes.add(CubeDefinition.fromNBT(cubeList.m_128728_(i)));
        }

        ListTag socketList = tag.m_128437_("sockets", 10);
        for (int i = 0; i < socketList.size(); i++) {
            part.sockets.add(Socket.fromNBT(socketList.m_128728_(i)));
        }

        if (tag.m_128441_("element")) part.elementTag = tag.m_128461_("element");
        part.mutationLevel = tag.m_128451_("mutation");

        // Part profile (safe defaults for older payloads)
        if (tag.m_128441_("partCategory")) {
            // An unknown category name leaves the category null instead of failing. A known
            // canonical slot can still overwrite it further down.
            try { part.partCategory = PartCategory.valueOf(tag.m_128461_("partCategory")); }
            catch (IllegalArgumentException e) { part.partCategory = null; }
        }
        part.isPrimaryBody = tag.m_128471_("isPrimaryBody");
        part.limbHint = tag.m_128461_("limbHint");
        // Unknown slot names go through the older names. LEFT_LEG and RIGHT_LEG become LEG; the
        // arm, wing, tail and generic appendage names become LIMB; anything else becomes null.
        // With no stored slot at all, one is derived from the source path, or from the part name
        // when the path is empty.
        if (tag.m_128441_("canonicalSlot")) {
            try { part.canonicalSlot = CanonicalPartSlot.valueOf(tag.m_128461_("canonicalSlot")); }
            catch (IllegalArgumentException e) {
                String rawSlot = tag.m_128461_("canonicalSlot");
                if ("LEFT_LEG".equals(rawSlot) || "RIGHT_LEG".equals(rawSlot)) {
                    // Older leg-specific slot names map to LEG.
                    part.canonicalSlot = CanonicalPartSlot.LEG;
                } else if ("LEFT_ARM".equals(rawSlot)
                        || "RIGHT_ARM".equals(rawSlot)
                        || "LEFT_WING".equals(rawSlot)
                        || "RIGHT_WING".equals(rawSlot)
                        || "TAIL".equals(rawSlot)
                        || "GENERIC_APPENDAGE".equals(rawSlot)) {
                    part.canonicalSlot = CanonicalPartSlot.LIMB;
                } else {
                    part.canonicalSlot = null;
                }
            }
        } else {
            part.canonicalSlot = CanonicalPartSlot.fromLegacyIdentifier(part.sourcePath != null && !part.sourcePath.isEmpty() ? part.sourcePath : part.partName);
        }
        // The index is forced to at least 1 and the confidence into 0..1, even if the stored
        // values are out of range; for example, a stored index of 0 loads as 1.
        part.canonicalIndex = tag.m_128441_("canonicalIndex") ? Math.max(1, tag.m_128451_("canonicalIndex")) : 1;
        part.canonicalConfidence = tag.m_128441_("canonicalConfidence")
                ? Math.max(0.0f, Math.min(1.0f, tag.m_128457_("canonicalConfidence"))) : 0.0f;
        if (tag.m_128441_("partStats")) {
            CompoundTag partStats = tag.m_128469_("partStats");
            // Goes through the setter, so stored stats are clamped again on load.
            part.setPartStatContributions(
                    partStats.m_128451_("health"),
                    partStats.m_128451_("intellect"),
                    partStats.m_128451_("agility"),
                    partStats.m_128451_("strength"),
                    partStats.m_128451_("adaptivity")
            );
        } else {
            // Payloads without a stats compound get no per-part stats.
            part.setPartStatContributions(0, 0, 0, 0, 0);
        }
        // An unknown mode name is treated like a missing one and re-derived from the slot and
        // path.
        if (tag.m_128441_("identityMode")) {
            try { part.identityMode = IdentityMode.valueOf(tag.m_128461_("identityMode")); }
            catch (IllegalArgumentException e) { part.identityMode = deriveIdentityMode(part.canonicalSlot, part.sourcePath, part.partName); }
        } else {
            part.identityMode = deriveIdentityMode(part.canonicalSlot, part.sourcePath, part.partName);
        }
        // A known slot overrides any stored category. HEAD and BODY map to themselves and every
        // other slot maps to LIMB.
        if (part.canonicalSlot != null) {
            part.partCategory = toPartCategory(part.canonicalSlot);
        }
        if (tag.m_128441_("nameHints")) {
            CompoundTag hints = tag.m_128469_("nameHints");
            // Hints pass through setNameHint, so values are clamped again and empty keys are
            // dropped.
            for (String key : hints.m_128431_()) {
                part.setNameHint(key, hints.m_128457_(key));
            }
        }
        if (tag.m_128441_("featureFlags")) {
            ListTag flags = tag.m_128437_("featureFlags", 10);
            for (int i = 0; i < flags.size(); i++) {
                CompoundTag ft = flags.m_128728_(i);
                if (ft.m_128441_("v")) part.addFeatureFlag(ft.m_128461_("v"));
            }
        }

        // Children are loaded in sorted key order, each through a recursive call.
        CompoundTag childrenTag = tag.m_128469_("children");
        List<String> childKeys = new ArrayList<>(childrenTag.m_128431_());
        childKeys.sort(String::compareTo);
        for (String name : childKeys) {
            part.children.put(name, fromNBT(childrenTag.m_128469_(name)));
        }

        // Any failure parsing the model type falls back to CLASSIC. A missing key keeps the field
        // default, which is also CLASSIC.
        if (tag.m_128441_("playerModelType")) {
            try { part.playerModelType = PlayerModelType.valueOf(tag.m_128461_("playerModelType")); }
            catch (Exception e) { part.playerModelType = PlayerModelType.CLASSIC; }
        }

        return part;
    }

    /**
     * Any slot gives CANONICAL. Otherwise, a path containing a segment such as "d2_i0" gives
     * STRUCTURAL_FALLBACK; the legacy name is checked instead when the path is empty. Everything
     * else is CHILD_PATH.
     */
    private static IdentityMode deriveIdentityMode(CanonicalPartSlot slot, String sourcePath, String legacyPartName) {
        if (slot != null) return IdentityMode.CANONICAL;
        String path = sourcePath;
        if (path == null || path.isEmpty()) path = legacyPartName;
        if (path != null && !path.isEmpty() && pathHasStructuralSegments(path)) return IdentityMode.STRUCTURAL_FALLBACK;
        return IdentityMode.CHILD_PATH;
    }

    private static PartCategory toPartCategory(CanonicalPartSlot slot) {
        if (slot == CanonicalPartSlot.HEAD) return PartCategory.HEAD;
        if (slot == CanonicalPartSlot.BODY) return PartCategory.BODY;
        return PartCategory.LIMB;
    }

    private static boolean pathHasStructuralSegments(String path) {
        if (path == null || path.isEmpty()) return false;
        // Backslashes become slashes so they also delimit segments; for example, "body\d1_i0"
        // matches.
        String normalized = path.replace('\\', '/');
        return STRUCTURAL_SEGMENT_PATTERN.matcher(normalized).find();
    }

    /**
     * Returns the text after the last separator. A path with no separator, or one ending in a
     * separator, is returned whole after normalization: "a\b\c" gives "c", while "a/b/" stays
     * "a/b/". Without a path, the fallback name is used.
     */
    private static String deriveLastSegment(String sourcePath, String fallbackName) {
        if (sourcePath == null || sourcePath.isEmpty()) return fallbackName != null ? fallbackName : "";
        String normalized = sourcePath.replace('\\', '/');
        int slash = normalized.lastIndexOf('/');
        if (slash < 0 || slash >= normalized.length() - 1) return normalized;
        return normalized.substring(slash + 1);
    }

    /**
     * Counts this node's cubes plus those of every non-null descendant, recursively. Null entries
     * in a cube list are still counted.
     */
    public int totalCubeCount() {
        int count = cubes.size();
        for (ChimerifyPart child : children.values()) {
            if (child != null) count += child.totalCubeCount();
        }
        return count;
    }

    /**
     * Sums cube volumes with 0.1 added to each edge so flat cubes still count. For example, a
     * 2x2x2 cube gives 2.1^3 = 9.261, doubled to 18.522 for a BODY part. Only this node's cubes
     * are included, and a node with no cubes reports 0.1.
     */
    public float getSize() {
        if (cubes == null || cubes.isEmpty()) return 0.1f;

        float totalVolume = 0.0f;
        for (CubeDefinition cube : cubes) {
            if (cube != null) {
                totalVolume += (cube.sizeX + 0.1f) * (cube.sizeY + 0.1f) * (cube.sizeZ + 0.1f);
            }
        }

        // BODY parts count with double volume
        if (getPartCategory() == PartCategory.BODY) {
            return totalVolume * 2.0F;
        }
        return totalVolume;
    }

    private static int clampPartStat(int value) {
        return Math.max(-20, Math.min(100, value));
    }

    /**
     * Limits are read from the config on each call. The count check covers the whole subtree below
     * this node, and the size check covers this node's cubes. Recursion repeats both checks for
     * each child, and the first failure returns false.
     */
    public boolean passesLimits() {
        int maxCubes = ChimerifyConfig.getMaxCubesPerPart();
        float maxCubeSize = ChimerifyConfig.getMaxCubeSize();
        if (totalCubeCount() > maxCubes) return false;
        for (CubeDefinition cube : cubes) {
            if (cube == null) continue;
            if (cube.sizeX > maxCubeSize || cube.sizeY > maxCubeSize || cube.sizeZ > maxCubeSize) return false;
        }
        for (ChimerifyPart child : children.values()) {
            if (child != null && !child.passesLimits()) return false;
        }
        return true;
    }

    /**
     * Takes 35% of the largest cube edge and clamps it to 0.15..4. For example, an edge of 8 gives
     * 2.8, 20 gives 4 and 0.2 gives 0.15. A null part or one without cubes gets 0.5.
     */
    public static float estimateSocketSize(ChimerifyPart part) {
        if (part == null || part.cubes == null || part.cubes.isEmpty()) return 0.5f;
        float maxDim = 0.0f;
        for (CubeDefinition cube : part.cubes) {
            maxDim = Math.max(maxDim, Math.max(cube.sizeX, Math.max(cube.sizeY, cube.sizeZ)));
        }
        return Math.max(0.15f, Math.min(4.0f, maxDim * 0.35f));
    }
}
