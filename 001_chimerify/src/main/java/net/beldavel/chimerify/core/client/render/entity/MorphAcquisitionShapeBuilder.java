/*
 * Turns a living entity's model into a MorphAcquisitionShape of oriented boxes. build first calls
 * the model's m_6973_ with values from the entity. It then tries the ChimerifyPart trees returned
 * by ModelExtractor. If that yields nothing, it walks ModelPart roots from RuntimeRigLibrary, or
 * the first part found by a reflective scan. Both recursive collect walks fill one shared RawBox
 * list and one Bounds. buildFromRawBoxes then caps the box count, recentres the boxes and converts
 * pixels to blocks. Every dead end returns a single fallback box sized from the entity's m_20205_
 * and m_20206_, floored at 0.6 and 0.9.
 */
package net.beldavel.chimerify.core.client.render.entity;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.beldavel.chimerify.core.client.ModelExtractor;
import net.beldavel.chimerify.core.client.render.ChimerifyCubeRenderer;
import net.beldavel.chimerify.core.client.rig.RigTransforms;
import net.beldavel.chimerify.core.client.rig.RuntimeRigLibrary;
import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.beldavel.chimerify.core.framework.reflective.ModelPartReflectionHelper;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector4f;
import org.slf4j.Logger;

public final class MorphAcquisitionShapeBuilder {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Read once from a JVM system property and false unless it is set to "true". It gates only the
     * logging.
     */
    private static final boolean DEBUG_MORPH_ACQUISITION =
            Boolean.getBoolean("chimerify.debugMorphAcquisition");
    /**
     * The box cap comes from a system property and defaults to 220. A value of zero or below turns
     * trimming off in enforceBoxBudget.
     */
    private static final int MAX_BOX_COUNT =
            Integer.getInteger("chimerify.morph.maxBoxes", 220);
    /**
     * Measured in cubic pixels. If the boxes dropped by trimming add up to less than this, they
     * are discarded rather than folded into one merged box.
     */
    private static final float MIN_FRAGMENT_MERGE_VOLUME = 20f;

    private MorphAcquisitionShapeBuilder() {
    }

    /**
     * Tries the paths in a fixed order: non-living entity or renderer, then extraction, then
     * ModelPart roots, then fallback. The first usable result wins. Non-living inputs get a null
     * texture.
     */
    public static MorphAcquisitionShape build(Entity preview, EntityRenderer<? super Entity> renderer) {
        if (!(preview instanceof LivingEntity living)) {
            return MorphAcquisitionShape.fallback(Math.max(0.6f, preview.m_20205_()), Math.max(0.9f, preview.m_20206_()), null);
        }

        if (!(renderer instanceof LivingEntityRenderer<?, ?> livingRenderer)) {
            return MorphAcquisitionShape.fallback(Math.max(0.6f, living.m_20205_()), Math.max(0.9f, living.m_20206_()), null);
        }

        // The texture is fetched once and carried into every later result, including the
        // fallbacks.
        ResourceLocation texture = renderer.m_5478_(living);
        EntityModel<?> model = livingRenderer.m_7200_();
        if (model != null) {
            @SuppressWarnings("unchecked")
            EntityModel<LivingEntity> livingModel = (EntityModel<LivingEntity>) model;
            // Any exception while posing is swallowed, so the shape is built from whatever
            // transforms the parts already hold.
            try {
                livingModel.m_6973_(
                        living,
                        0f,
                        0f,
                        living.f_19797_,
                        living.m_6080_() - living.f_20883_,
                        living.m_146909_()
                );
            } catch (Exception ignored) {
            }
        }

        // A null result here means extraction failed or produced no usable boxes, and control
        // falls through to the ModelPart walk.
        MorphAcquisitionShape extractedShape = tryBuildFromExtraction(model, living, texture);
        if (extractedShape != null) {
            if (DEBUG_MORPH_ACQUISITION) {
                LOGGER.info(
                        "[Chimerify-Morph] shape built from extracted parts: model={}, boxes={}",
                        model != null ? model.getClass().getName() : "null",
                        extractedShape.boxes().size()
                );
            }
            return extractedShape;
        }

        // Copied into a mutable list because the legacy scan below may add a root to it.
        List<RuntimeRigLibrary.ModelPartRootCandidate> roots = new ArrayList<>(RuntimeRigLibrary.collectStableRoots(model));
        if (DEBUG_MORPH_ACQUISITION) {
            StringBuilder ids = new StringBuilder();
            for (RuntimeRigLibrary.ModelPartRootCandidate root : roots) {
                if (root == null || root.stableRootId() == null) {
                    continue;
                }
                if (ids.length() > 0) {
                    ids.append(", ");
                }
                ids.append(root.stableRootId());
            }
            LOGGER.info(
                    "[Chimerify-Morph] build shape: model={}, roots={}, ids=[{}]",
                    model != null ? model.getClass().getName() : "null",
                    roots.size(),
                    ids
            );
        }
        if (roots.isEmpty()) {
            // Only the first discovered part is used as a synthetic root
            List<ModelPart> discovered = ModelPartReflectionHelper.findAllParts(model);
            for (ModelPart part : discovered) {
                roots.add(new RuntimeRigLibrary.ModelPartRootCandidate(part, "legacy_scan", false, "synthetic/top_legacy"));
                break;
            }
        }

        if (roots.isEmpty()) {
            return MorphAcquisitionShape.fallback(Math.max(0.6f, living.m_20205_()), Math.max(0.9f, living.m_20206_()), texture);
        }

        // One Bounds and one list are shared across all roots, so several roots merge into a
        // single combined shape.
        Bounds bounds = new Bounds();
        List<RawBox> raw = new ArrayList<>();

        // Identity-based, so parts that are equal but distinct objects are still visited. collect
        // removes each part on exit, which means the set only holds the current ancestor chain. It
        // breaks cycles, but a part reachable from two roots is collected twice.
        Set<ModelPart> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        for (RuntimeRigLibrary.ModelPartRootCandidate root : roots) {
            if (root == null || root.part() == null) {
                continue;
            }
            // Each root starts from the identity matrix, so roots are placed only by their own
            // transforms.
            collect(root.part(), new Matrix4f(), raw, bounds, 0, visited);
        }

        MorphAcquisitionShape modelPartShape = buildFromRawBoxes(raw, bounds, texture);
        if (modelPartShape != null) {
            return modelPartShape;
        }
        if (DEBUG_MORPH_ACQUISITION) {
            LOGGER.info(
                    "[Chimerify-Morph] shape degraded: rawEmpty={}, boundsValid={}",
                    raw.isEmpty(),
                    bounds.valid()
            );
        }
        return MorphAcquisitionShape.fallback(Math.max(0.6f, living.m_20205_()), Math.max(0.9f, living.m_20206_()), texture);
    }

    /**
     * Returns null on a null model or entity, an extraction exception, an empty result or no
     * usable boxes. That lets build try the ModelPart path instead.
     */
    private static MorphAcquisitionShape tryBuildFromExtraction(EntityModel<?> model, LivingEntity living, ResourceLocation texture) {
        if (model == null || living == null) {
            return null;
        }
        Map<String, ChimerifyPart> roots;
        try {
            roots = ModelExtractor.extractAll(model, living, texture);
        } catch (Exception ex) {
            if (DEBUG_MORPH_ACQUISITION) {
                LOGGER.warn("[Chimerify-Morph] extraction path failed for model={}", model.getClass().getName(), ex);
            }
            return null;
        }
        if (roots == null || roots.isEmpty()) {
            return null;
        }

        Bounds bounds = new Bounds();
        List<RawBox> raw = new ArrayList<>();
        Set<ChimerifyPart> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        int rootIndex = 0;
        for (Map.Entry<String, ChimerifyPart> entry : roots.entrySet()) {
            if (entry == null || entry.getValue() == null) {
                continue;
            }
            // The root seed comes from the key's String hash, or from the running index when the
            // key is null, mixed with a fixed salt. Seeds stay the same for the same root names.
            int rootSeed = mixSeed(entry.getKey() != null ? entry.getKey().hashCode() : rootIndex, 0x4F1BBCDD);
            collect(entry.getValue(), new Matrix4f(), raw, bounds, 0, rootSeed, visited);
            // The index advances only for non-null roots, so skipped entries do not shift later
            // fallback seeds.
            rootIndex++;
        }

        if (DEBUG_MORPH_ACQUISITION) {
            LOGGER.info(
                    "[Chimerify-Morph] extracted roots={}, rawBoxes={}",
                    roots.size(),
                    raw.size()
            );
        }

        return buildFromRawBoxes(raw, bounds, texture);
    }

    /**
     * Expects boxes in model pixels with Y increasing downward from the model's top. Returns null
     * when there is nothing valid to build from.
     */
    private static MorphAcquisitionShape buildFromRawBoxes(List<RawBox> raw, Bounds bounds, ResourceLocation texture) {
        if (raw == null || raw.isEmpty() || bounds == null || !bounds.valid()) {
            return null;
        }

        List<RawBox> optimized = enforceBoxBudget(raw);
        // Bounds are recomputed because trimming and merging change the extents. The incoming
        // bounds are used only for the validity check.
        Bounds optimizedBounds = recalculateBounds(optimized);
        if (optimized.isEmpty() || !optimizedBounds.valid()) {
            return null;
        }

        // Each extent is floored at 1 pixel, so the reported size is at least 1/16 block per axis.
        float width = Math.max(1f, optimizedBounds.maxX - optimizedBounds.minX);
        float height = Math.max(1f, optimizedBounds.maxY - optimizedBounds.minY);
        float depth = Math.max(1f, optimizedBounds.maxZ - optimizedBounds.minZ);

        // Only X and Z are centred. Y is instead anchored to the model's top.
        float centerX = (optimizedBounds.minX + optimizedBounds.maxX) * 0.5f;
        float centerZ = (optimizedBounds.minZ + optimizedBounds.maxZ) * 0.5f;

        // Model units (pixels) to blocks; Y is flipped so the top of the model maps to 0
        List<MorphAcquisitionShape.Box> out = new ArrayList<>(optimized.size());
        for (RawBox box : optimized) {
            // For example, with X bounds -4..12, centerX is 4, and a box at cx 8 maps to (8-4)/16
            // = 0.25 blocks. With maxY 24, a box at cy 20 gives cy (24-20)/16 = 0.25.
            float cx = (box.cx - centerX) / 16f;
            float cy = (optimizedBounds.maxY - box.cy) / 16f;
            float cz = (box.cz - centerZ) / 16f;
            float sx = box.sx / 16f;
            float sy = box.sy / 16f;
            float sz = box.sz / 16f;

            // Measured in cubic pixels before conversion, so an 8×8×8 box (512) counts as core.
            // Any box at depth 0 or 1 is also core.
            boolean isCore = (box.sx * box.sy * box.sz) > 500f || box.depth <= 1;
            float[] stableDir = stableDirection(box.seed);
            // Takes the low 8 bits of the seed into 0..1. For example, 51 gives 0.2.
            float pullSeed = (box.seed & 0xFF) / 255.0F;
            int jitterPosSeedBase = mixSeed(box.seed, 0x7F4A7C15);
            int jitterRotSeedBase = mixSeed(box.seed, 0x2C9277B5);
            // This volume is in cubic blocks, unlike RawBox.volume(), which uses cubic pixels.
            float volume = Math.max(0.0001f, sx * sy * sz);

            out.add(new MorphAcquisitionShape.Box(
                    cx, cy, cz,
                    sx, sy, sz,
                    box.qx, box.qy, box.qz, box.qw,
                    box.faceUVs,
                    box.seed,
                    isCore,
                    box.depth,
                    stableDir[0], stableDir[1], stableDir[2],
                    pullSeed,
                    jitterPosSeedBase,
                    jitterRotSeedBase,
                    volume
            ));
        }

        if (DEBUG_MORPH_ACQUISITION && optimized.size() < raw.size()) {
            LOGGER.info(
                    "[Chimerify-Morph] raw boxes trimmed: raw={}, optimized={}, cap={}",
                    raw.size(),
                    optimized.size(),
                    MAX_BOX_COUNT
            );
        }
        // Extents are converted from pixels to blocks, matching the box coordinates.
        return new MorphAcquisitionShape(out, texture, width / 16f, height / 16f, depth / 16f);
    }

    /**
     * Produces the same single box as MorphAcquisitionShape.fallback: centred at half height, with
     * a square footprint and volume floored at 0.0001.
     */
    public static MorphAcquisitionShape fallback(float width, float height, ResourceLocation texture) {
        List<MorphAcquisitionShape.Box> boxes = new ArrayList<>();
        float[][] emptyUVs = new float[6][4];
        boxes.add(new MorphAcquisitionShape.Box(
                0f, height * 0.5f, 0f,
                width, height, width,
                0f, 0f, 0f, 1f,
                emptyUVs,
                0,
                true,
                0,
                0f, 1f, 0f,
                0f,
                0,
                0,
                Math.max(0.0001f, width * height * width)
        ));
        return new MorphAcquisitionShape(boxes, texture, width, height, width);
    }

    /**
     * The centre is in model pixels after all parent transforms. The sizes come from the cube's
     * own extents, not from the transform. The rotation is taken from the accumulated matrix.
     */
    private record RawBox(
            float cx, float cy, float cz,
            float sx, float sy, float sz,
            float qx, float qy, float qz, float qw,
            float[][] faceUVs,
            int seed,
            int depth
    ) {
        /**
         * Floored at 0.001 so sorting and volume weighting never see zero.
         */
        float volume() {
            return Math.max(0.001f, sx * sy * sz);
        }
    }

    /**
     * Three independently salted hashes, each in [-1, 1], form a vector that is then normalised.
     * The result is deterministic per seed, and a near-zero vector falls back to straight up.
     */
    private static float[] stableDirection(int seed) {
        float dx = hashToSignedUnit(mixSeed(seed, 0x632BE59B));
        float dy = hashToSignedUnit(mixSeed(seed, 0x85157AF5));
        float dz = hashToSignedUnit(mixSeed(seed, 0xA6C63D8F));
        float lenSq = dx * dx + dy * dy + dz * dz;
        if (lenSq < 0.0001f) {
            return new float[]{0f, 1f, 0f};
        }
        float invLen = (float) (1.0 / Math.sqrt(lenSq));
        return new float[]{dx * invLen, dy * invLen, dz * invLen};
    }

    // Integer hash finalizer used to derive deterministic per-box seeds
    private static int mixSeed(int value, int salt) {
        // Alternating xor-shifts and multiplies spread every input bit across the output. Integer
        // overflow wraps, so the same value and salt always give the same result.
        int x = value ^ salt;
        x ^= (x >>> 16);
        x *= 0x7FEB352D;
        x ^= (x >>> 15);
        x *= 0x846CA68B;
        x ^= (x >>> 16);
        return x;
    }

    private static float hashToSignedUnit(int value) {
        // Reads the int as unsigned and maps it linearly: 0 gives -1, 0xFFFFFFFF gives 1, and
        // 0x80000000 gives about 0.
        long unsigned = value & 0xFFFFFFFFL;
        float normalized = (float) (unsigned / 4294967295.0);
        return normalized * 2f - 1f;
    }

    /**
     * Recursively appends one RawBox per non-null cube of this part and its descendants, applying
     * pivot, rotation and scale along the way. Each cube's seed derives from its part's seedBase.
     */
    private static void collect(
            ChimerifyPart part,
            Matrix4f parent,
            List<RawBox> out,
            Bounds bounds,
            int depth,
            int seedBase,
            Set<ChimerifyPart> visited
    ) {
        // A failed add means the part is already an ancestor on this path. Stopping here prevents
        // infinite recursion.
        if (part == null || !visited.add(part)) {
            return;
        }

        // A copy is taken so sibling parts do not inherit each other's transforms.
        Matrix4f local = new Matrix4f(parent);
        RigTransforms.applyPartTransform(
                local,
                part.getFinalPivotX(),
                part.getFinalPivotY(),
                part.getFinalPivotZ(),
                part.getFinalRotX(),
                part.getFinalRotY(),
                part.getFinalRotZ()
        );
        if (part.scaleX != 1.0f || part.scaleY != 1.0f || part.scaleZ != 1.0f) {
            local.scale(part.scaleX, part.scaleY, part.scaleZ);
        }

        int idx = 0;
        if (part.cubes != null) {
            for (ChimerifyPart.CubeDefinition cube : part.cubes) {
                if (cube == null) {
                    continue;
                }
                // The layout is minX, minY, minZ, maxX, maxY, maxZ, which is the same layout toBox
                // expects from extractCubeMinMax.
                float[] minMax = new float[]{
                        cube.originX, cube.originY, cube.originZ,
                        cube.originX + cube.sizeX,
                        cube.originY + cube.sizeY,
                        cube.originZ + cube.sizeZ
                };
                // The cube index advances only for non-null cubes, so each kept cube gets a
                // distinct seed within the part.
                int seed = mixSeed(seedBase, idx++);
                RawBox box = toBox(local, minMax, faceUVs(cube), seed, depth);
                out.add(box);
                bounds.include(box);
            }
        }

        if (part.children != null && !part.children.isEmpty()) {
            int childIndex = 0;
            for (Map.Entry<String, ChimerifyPart> entry : part.children.entrySet()) {
                if (entry == null || entry.getValue() == null) {
                    continue;
                }
                // The child's name hash is XORed with its position, so same-named or unnamed
                // children still get different seeds.
                int childSeed = mixSeed(
                        seedBase,
                        (entry.getKey() != null ? entry.getKey().hashCode() : 0) ^ childIndex
                );
                collect(entry.getValue(), local, out, bounds, depth + 1, childSeed, visited);
                childIndex++;
            }
        }

        // Removal on exit keeps only ancestors in the set, so a subtree shared by two parents is
        // collected once per path.
        visited.remove(part);
    }

    /**
     * Applies translation, then rotations about Z, Y and X (each skipped when zero), then scale.
     * Seeds come from the part's hashCode rather than from names.
     */
    private static void collect(
            ModelPart part,
            Matrix4f parent,
            List<RawBox> out,
            Bounds bounds,
            int depth,
            Set<ModelPart> visited
    ) {
        if (part == null || !visited.add(part)) {
            return;
        }

        Matrix4f local = new Matrix4f(parent);
        local.translate(part.f_104200_, part.f_104201_, part.f_104202_);
        if (part.f_104205_ != 0.0f) {
            local.rotateZ(part.f_104205_);
        }
        if (part.f_104204_ != 0.0f) {
            local.rotateY(part.f_104204_);
        }
        if (part.f_104203_ != 0.0f) {
            local.rotateX(part.f_104203_);
        }
        if (part.f_233553_ != 1.0f || part.f_233554_ != 1.0f || part.f_233555_ != 1.0f) {
            local.scale(part.f_233553_, part.f_233554_, part.f_233555_);
        }

        int idx = 0;
        for (ModelPart.Cube cube : ModelPartReflectionHelper.getCubes(part)) {
            float[] minMax = ModelPartReflectionHelper.extractCubeMinMax(cube);
            if (minMax == null) {
                continue;
            }
            float[][] faceUVs = ModelPartReflectionHelper.getFaceUVs(cube);
            // The seed is part.hashCode()*31 plus the cube index, with no mixSeed step, unlike the
            // ChimerifyPart path.
            RawBox box = toBox(local, minMax, faceUVs, part.hashCode() * 31 + idx++, depth);
            out.add(box);
            bounds.include(box);
        }

        for (ModelPart child : ModelPartReflectionHelper.getChildren(part).values()) {
            collect(child, local, out, bounds, depth + 1, visited);
        }

        visited.remove(part);
    }

    private static float[][] faceUVs(ChimerifyPart.CubeDefinition cube) {
        return ChimerifyCubeRenderer.buildFaceUvs(cube);
    }

    /**
     * Transforms the cube's local centre by the full matrix and takes the matrix rotation. Sizes
     * are floored at 0.25 pixels, so a flat cube with min/max Y both 0 gets a thickness of 0.25.
     */
    private static RawBox toBox(Matrix4f transform, float[] minMax, float[][] faceUVs, int seed, int depth) {
        float localCenterX = (minMax[0] + minMax[3]) * 0.5f;
        float localCenterY = (minMax[1] + minMax[4]) * 0.5f;
        float localCenterZ = (minMax[2] + minMax[5]) * 0.5f;
        // w is 1 so that the matrix translation applies to the centre.
        Vector4f worldPos = new Vector4f(localCenterX, localCenterY, localCenterZ, 1f).mul(transform);

        Quaternionf rotation = transform.getUnnormalizedRotation(new Quaternionf());
        float sx = Math.max(0.25f, minMax[3] - minMax[0]);
        float sy = Math.max(0.25f, minMax[4] - minMax[1]);
        float sz = Math.max(0.25f, minMax[5] - minMax[2]);

        return new RawBox(
                worldPos.x(), worldPos.y(), worldPos.z(),
                sx, sy, sz,
                rotation.x(), rotation.y(), rotation.z(), rotation.w(),
                faceUVs,
                seed,
                depth
        );
    }

    /**
     * When the list exceeds the cap, the largest boxes are kept and the rest may become one merged
     * box. With a cap of 220 and 300 boxes, 219 are kept and 81 are merged, giving 220. With a cap
     * of 1, the single kept box fills the cap and no merged box is added.
     */
    private static List<RawBox> enforceBoxBudget(List<RawBox> raw) {
        if (raw == null || raw.isEmpty()) {
            return Collections.emptyList();
        }
        if (MAX_BOX_COUNT <= 0 || raw.size() <= MAX_BOX_COUNT) {
            return new ArrayList<>(raw);
        }

        // Keep the largest boxes and fold the remainder into a single merged box
        List<RawBox> sorted = new ArrayList<>(raw);
        // Sorts by volume, largest first, so the dropped tail holds the smallest fragments.
        sorted.sort((a, b) -> Float.compare(b.volume(), a.volume()));

        int keepCount = Math.max(1, MAX_BOX_COUNT - 1);
        List<RawBox> kept = new ArrayList<>(sorted.subList(0, Math.min(keepCount, sorted.size())));
        List<RawBox> dropped = sorted.subList(Math.min(keepCount, sorted.size()), sorted.size());

        RawBox merged = mergeDroppedFragments(dropped);
        if (merged != null && kept.size() < MAX_BOX_COUNT) {
            kept.add(merged);
        }
        if (kept.size() > MAX_BOX_COUNT) {
            return new ArrayList<>(kept.subList(0, MAX_BOX_COUNT));
        }
        return kept;
    }

    /**
     * Averages the centres and sizes of the dropped boxes, weighted by volume. Seeds are XORed
     * together and the shallowest depth is kept. Rotation and UVs come from the first, and
     * therefore largest, dropped box. Boxes of volume 10 at cx 0 and 30 at cx 4 give cx (0+120)/40
     * = 3.
     */
    private static RawBox mergeDroppedFragments(List<RawBox> dropped) {
        if (dropped == null || dropped.isEmpty()) {
            return null;
        }

        float totalVolume = 0f;
        float weightedCx = 0f;
        float weightedCy = 0f;
        float weightedCz = 0f;
        float avgSx = 0f;
        float avgSy = 0f;
        float avgSz = 0f;
        int mergedSeed = 0;
        int minDepth = Integer.MAX_VALUE;
        RawBox reference = dropped.get(0);

        for (RawBox box : dropped) {
            if (box == null) {
                continue;
            }
            float volume = Math.max(0.001f, box.volume());
            totalVolume += volume;
            weightedCx += box.cx * volume;
            weightedCy += box.cy * volume;
            weightedCz += box.cz * volume;
            avgSx += box.sx * volume;
            avgSy += box.sy * volume;
            avgSz += box.sz * volume;
            mergedSeed ^= mixSeed(box.seed, 0x9E3779B9);
            minDepth = Math.min(minDepth, box.depth);
        }

        // minDepth still at MAX_VALUE means every entry was null. A total below the threshold
        // means the fragments are dropped entirely.
        if (totalVolume < MIN_FRAGMENT_MERGE_VOLUME || minDepth == Integer.MAX_VALUE || reference == null) {
            return null;
        }

        float invVolume = 1f / totalVolume;
        // The averaged sizes are floored at 0.35 pixels.
        float sx = Math.max(0.35f, avgSx * invVolume);
        float sy = Math.max(0.35f, avgSy * invVolume);
        float sz = Math.max(0.35f, avgSz * invVolume);
        return new RawBox(
                weightedCx * invVolume,
                weightedCy * invVolume,
                weightedCz * invVolume,
                sx, sy, sz,
                reference.qx, reference.qy, reference.qz, reference.qw,
                reference.faceUVs,
                mergedSeed,
                minDepth
        );
    }

    /**
     * A null or empty list gives bounds that report invalid.
     */
    private static Bounds recalculateBounds(List<RawBox> boxes) {
        Bounds bounds = new Bounds();
        if (boxes == null) {
            return bounds;
        }
        for (RawBox box : boxes) {
            if (box == null) {
                continue;
            }
            bounds.include(box);
        }
        return bounds;
    }

    /**
     * Starts at ±infinity, so the first box sets both limits on each axis. The bounds stay invalid
     * until at least one box is included.
     */
    private static final class Bounds {
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;

        /**
         * Uses half-sizes along the axes and ignores the box's rotation, so rotated boxes can
         * reach past these limits. A NaN coordinate propagates through min/max and makes valid()
         * false.
         */
        void include(RawBox box) {
            minX = Math.min(minX, box.cx - box.sx * 0.5f);
            minY = Math.min(minY, box.cy - box.sy * 0.5f);
            minZ = Math.min(minZ, box.cz - box.sz * 0.5f);
            maxX = Math.max(maxX, box.cx + box.sx * 0.5f);
            maxY = Math.max(maxY, box.cy + box.sy * 0.5f);
            maxZ = Math.max(maxZ, box.cz + box.sz * 0.5f);
        }

        boolean valid() {
            return Float.isFinite(minX) && Float.isFinite(maxX)
                    && Float.isFinite(minY) && Float.isFinite(maxY)
                    && Float.isFinite(minZ) && Float.isFinite(maxZ);
        }
    }
}
