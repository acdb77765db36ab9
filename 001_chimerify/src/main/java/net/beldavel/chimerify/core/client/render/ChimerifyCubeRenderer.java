/*
 * Turns a part's cube definitions into textured, six-faced quads on a vertex consumer; the player
 * layer uses it when no donor model part is drawn. renderPartCubes reads the pose and normal
 * matrices once per call, scales each cube's pixel origin and size to model units, asks
 * buildFaceUvs for per-face UV rectangles and hands both to drawCube. drawCube emits each face
 * through quad and vertex. UVs come either from explicit per-face rectangles, normalized by a
 * guessed texture size, or from a box unwrap of texU/texV on a 64x64 texture. No state is kept
 * between calls.
 */
package net.beldavel.chimerify.core.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Fallback renderer for Chimerify cube definitions.
 */
public final class ChimerifyCubeRenderer {
    /**
     * Cube coordinates are in pixels and become model units divided by 16; an origin of -4 with
     * size 8 spans -0.25 to 0.25.
     */
    private static final float PIXEL_SCALE = 1.0F / 16.0F;
    /**
     * Texture size used only by the box-unwrap path; explicit face UVs use guessTextureScale
     * instead.
     */
    private static final float DEFAULT_TEX_SIZE = 64.0F;

    private ChimerifyCubeRenderer() {}

    /**
     * Overload drawing with white, fully opaque colour.
     */
    public static boolean renderPartCubes(PoseStack poseStack, VertexConsumer consumer, int packedLight,
                                          ChimerifyPart part) {
        return renderPartCubes(poseStack, consumer, packedLight, part, 1.0F, 1.0F, 1.0F, 1.0F);
    }

    public static boolean renderPartCubes(PoseStack poseStack, VertexConsumer consumer, int packedLight,
                                          ChimerifyPart part, float r, float g, float b, float a) {
        // Returns false when nothing was emitted; alpha at or below 0.0001 is treated as invisible
        // and also draws nothing.
        if (poseStack == null || consumer == null || part == null || part.cubes == null || part.cubes.isEmpty()) {
            return false;
        }
        if (a <= 0.0001F) {
            return false;
        }

        // Both matrices are taken once, so every cube of this part shares the same transform.
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();
        // Becomes true only once at least one non-null cube has been drawn.
        boolean rendered = false;

        for (ChimerifyPart.CubeDefinition cube : part.cubes) {
            if (cube == null) continue;

            float x0 = cube.originX * PIXEL_SCALE;
            float y0 = cube.originY * PIXEL_SCALE;
            float z0 = cube.originZ * PIXEL_SCALE;
            float x1 = (cube.originX + cube.sizeX) * PIXEL_SCALE;
            float y1 = (cube.originY + cube.sizeY) * PIXEL_SCALE;
            float z1 = (cube.originZ + cube.sizeZ) * PIXEL_SCALE;

            float[][] faceUVs = buildFaceUvs(cube);

            drawCube(pose, normal, consumer, packedLight, x0, y0, z0, x1, y1, z1, faceUVs, r, g, b, a);
            rendered = true;
        }

        return rendered;
    }

    /**
     * Builds per-face normalized UVs {u0,v0,u1,v1} in the order:
     * 0 right, 1 left, 2 top, 3 bottom, 4 front, 5 back.
     */
    public static float[][] buildFaceUvs(ChimerifyPart.CubeDefinition cube) {
        // Explicit UVs are used only when all six faces carry at least four values; otherwise the
        // box unwrap is computed.
        if (cube != null && hasCompleteFaceUvs(cube.faceUVs)) {
            return normalizeFaceUvs(cube.faceUVs);
        }

        float u = cube != null ? cube.texU : 0.0F;
        float v = cube != null ? cube.texV : 0.0F;
        // Sizes below 0.5 are raised to 0.5, so zero or negative sizes still get a non-empty UV
        // area; a null cube counts as size 1 at texture origin 0.
        float dx = Math.max(0.5F, cube != null ? cube.sizeX : 1.0F);
        float dy = Math.max(0.5F, cube != null ? cube.sizeY : 1.0F);
        float dz = Math.max(0.5F, cube != null ? cube.sizeZ : 1.0F);

        float texW = DEFAULT_TEX_SIZE;
        float texH = DEFAULT_TEX_SIZE;

        // Support both pixel UVs and normalized UVs in [0..1].
        float pxU = u;
        float pxV = v;
        // Both coordinates in [0, 1] are read as normalized and multiplied by 64, so a pixel
        // coordinate such as (1, 0) becomes (64, 0).
        boolean looksNormalized = u >= 0.0F && u <= 1.0F && v >= 0.0F && v <= 1.0F;
        if (looksNormalized) {
            pxU = u * texW;
            pxV = v * texH;
        }

        // Box unwrap offsets from (u,v)
        float u0 = pxU;
        float u1 = pxU + dz;
        float u2 = u1 + dx;
        float u3 = u2 + dx;
        float u4 = u2 + dz;
        float u5 = u4 + dx;

        float v0 = pxV;
        float v1 = pxV + dz;
        float v2 = v1 + dy;

        float[][] uv = new float[6][4];
        // right
        uv[0] = toNormRect(u2, v1, u4, v2, texW, texH);
        // left
        uv[1] = toNormRect(u0, v1, u1, v2, texW, texH);
        // top
        uv[2] = toNormRect(u1, v0, u2, v1, texW, texH);
        // bottom
        uv[3] = toNormRect(u2, v0, u3, v1, texW, texH);
        // front
        uv[4] = toNormRect(u1, v1, u2, v2, texW, texH);
        // back
        uv[5] = toNormRect(u4, v1, u5, v2, texW, texH);

        return uv;
    }

    /**
     * Requires at least six faces of at least four values each; extra entries are ignored.
     */
    private static boolean hasCompleteFaceUvs(float[][] faceUVs) {
        if (faceUVs == null || faceUVs.length < 6) {
            return false;
        }
        for (int i = 0; i < 6; i++) {
            if (faceUVs[i] == null || faceUVs[i].length < 4) {
                return false;
            }
        }
        return true;
    }

    /**
     * When the largest absolute value exceeds 1.0001 the UVs are taken as pixels and divided by a
     * guessed texture size; a max of 100 picks 128, so 100 becomes 0.78125. Each face is then
     * reordered into min/max and clamped to [0, 1], which drops any flipped orientation.
     */
    private static float[][] normalizeFaceUvs(float[][] source) {
        float max = 0.0F;
        for (int i = 0; i < 6; i++) {
            float[] uv = source[i];
            max = Math.max(max, Math.abs(uv[0]));
            max = Math.max(max, Math.abs(uv[1]));
            max = Math.max(max, Math.abs(uv[2]));
            max = Math.max(max, Math.abs(uv[3]));
        }

        float scale = 1.0F;
        if (max > 1.0001F) {
            scale = guessTextureScale(max);
        }

        float[][] out = new float[6][4];
        for (int i = 0; i < 6; i++) {
            float[] uv = source[i];
            float u0 = uv[0] / scale;
            float v0 = uv[1] / scale;
            float u1 = uv[2] / scale;
            float v1 = uv[3] / scale;

            out[i][0] = clamp01(Math.min(u0, u1));
            out[i][1] = clamp01(Math.min(v0, v1));
            out[i][2] = clamp01(Math.max(u0, u1));
            out[i][3] = clamp01(Math.max(v0, v1));
        }
        return out;
    }

    /**
     * Picks the smallest of 64, 128, 256, 512 and 1024 that is at least max, and 2048 above that.
     */
    private static float guessTextureScale(float max) {
        if (max <= 64.0F) return 64.0F;
        if (max <= 128.0F) return 128.0F;
        if (max <= 256.0F) return 256.0F;
        if (max <= 512.0F) return 512.0F;
        if (max <= 1024.0F) return 1024.0F;
        return 2048.0F;
    }

    private static float clamp01(float value) {
        if (value < 0.0F) return 0.0F;
        if (value > 1.0F) return 1.0F;
        return value;
    }

    /**
     * Divides by the texture size and orders the corners, so callers get {minU, minV, maxU, maxV}
     * whichever way the corners were passed.
     */
    private static float[] toNormRect(float u0, float v0, float u1, float v1, float texW, float texH) {
        float minU = Math.min(u0, u1) / texW;
        float minV = Math.min(v0, v1) / texH;
        float maxU = Math.max(u0, u1) / texW;
        float maxV = Math.max(v0, v1) / texH;
        return new float[]{minU, minV, maxU, maxV};
    }

    /**
     * Faces are emitted front, back, left, right, top, bottom, each picking its UVs from the index
     * order used by buildFaceUvs; every quad lists its corners counter-clockwise when seen from
     * outside along its normal.
     */
    private static void drawCube(
            Matrix4f pose,
            Matrix3f normal,
            VertexConsumer vc,
            int packedLight,
            float x0,
            float y0,
            float z0,
            float x1,
            float y1,
            float z1,
            float[][] faceUVs,
            float r,
            float g,
            float b,
            float a
    ) {
        // Face order: [0]=right(+X), [1]=left(-X), [2]=top(+Y), [3]=bottom(-Y), [4]=front(+Z), [5]=back(-Z)
        // Front (+Z)
        float[] front = faceUVs[4];
        quad(vc, pose, normal,
                x0, y0, z1,
                x1, y0, z1,
                x1, y1, z1,
                x0, y1, z1,
                0.0F, 0.0F, 1.0F,
                front, r, g, b, a, packedLight);

        // Back (-Z)
        float[] back = faceUVs[5];
        quad(vc, pose, normal,
                x1, y0, z0,
                x0, y0, z0,
                x0, y1, z0,
                x1, y1, z0,
                0.0F, 0.0F, -1.0F,
                back, r, g, b, a, packedLight);

        // Left (-X)
        float[] left = faceUVs[1];
        quad(vc, pose, normal,
                x0, y0, z0,
                x0, y0, z1,
                x0, y1, z1,
                x0, y1, z0,
                -1.0F, 0.0F, 0.0F,
                left, r, g, b, a, packedLight);

        // Right (+X)
        float[] right = faceUVs[0];
        quad(vc, pose, normal,
                x1, y0, z1,
                x1, y0, z0,
                x1, y1, z0,
                x1, y1, z1,
                1.0F, 0.0F, 0.0F,
                right, r, g, b, a, packedLight);

        // Top (+Y)
        float[] top = faceUVs[2];
        quad(vc, pose, normal,
                x0, y1, z1,
                x1, y1, z1,
                x1, y1, z0,
                x0, y1, z0,
                0.0F, 1.0F, 0.0F,
                top, r, g, b, a, packedLight);

        // Bottom (-Y)
        float[] bottom = faceUVs[3];
        quad(vc, pose, normal,
                x0, y0, z0,
                x1, y0, z0,
                x1, y0, z1,
                x0, y0, z1,
                0.0F, -1.0F, 0.0F,
                bottom, r, g, b, a, packedLight);
    }

    /**
     * The first corner gets (minU, maxV) and the third (maxU, minV); side faces start at the lower
     * Y, so the texture's min V lands on the upper edge.
     */
    private static void quad(
            VertexConsumer vc,
            Matrix4f pose,
            Matrix3f normal,
            float x1,
            float y1,
            float z1,
            float x2,
            float y2,
            float z2,
            float x3,
            float y3,
            float z3,
            float x4,
            float y4,
            float z4,
            float nx,
            float ny,
            float nz,
            float[] uvRect,
            float r,
            float g,
            float b,
            float a,
            int packedLight
    ) {
        // UV order: min/max corners
        float u0 = uvRect[0];
        float v0 = uvRect[1];
        float u1 = uvRect[2];
        float v1 = uvRect[3];

        vertex(vc, pose, normal, x1, y1, z1, nx, ny, nz, u0, v1, r, g, b, a, packedLight);
        vertex(vc, pose, normal, x2, y2, z2, nx, ny, nz, u1, v1, r, g, b, a, packedLight);
        vertex(vc, pose, normal, x3, y3, z3, nx, ny, nz, u1, v0, r, g, b, a, packedLight);
        vertex(vc, pose, normal, x4, y4, z4, nx, ny, nz, u0, v0, r, g, b, a, packedLight);
    }

    private static void vertex(
            VertexConsumer vc,
            Matrix4f pose,
            Matrix3f normal,
            float x,
            float y,
            float z,
            float nx,
            float ny,
            float nz,
            float u,
            float v,
            float r,
            float g,
            float b,
            float a,
            int packedLight
    ) {
        // Every vertex gets the caller's colour, the same overlay constant and packedLight; only
        // position, UV and normal differ, with position and normal transformed by the given
        // matrices.
        vc.m_252986_(pose, x, y, z)
                .m_85950_(r, g, b, a)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_252939_(normal, nx, ny, nz)
                .m_5752_();
    }
}
