// Stand-in of the Citadel library (used by Alex's Mobs and Ice and Fire), not part of this project: only what the project's reflective Citadel backend reads.
package com.github.alexthe666.citadel.client.model;

import org.joml.Vector3f;

/**
 * The cube classes of Citadel boxes (kept apart from AdvancedModelBox so that nothing but the
 * boxes themselves carries that class name).
 */
public final class TabulaModelRenderUtils {
    private TabulaModelRenderUtils() {
    }

    /** A cube: corners (posX1..posZ2, model units) and its six faces (quads). */
    public static class ModelBox {
        public final float posX1;
        public final float posY1;
        public final float posZ1;
        public final float posX2;
        public final float posY2;
        public final float posZ2;
        public final TexturedQuad[] quads;

        public ModelBox(int texU, int texV, float x, float y, float z, int width, int height, int depth,
                        float inflate, float texWidth, float texHeight) {
            this.posX1 = x - inflate;
            this.posY1 = y - inflate;
            this.posZ1 = z - inflate;
            this.posX2 = x + width + inflate;
            this.posY2 = y + height + inflate;
            this.posZ2 = z + depth + inflate;
            float u1 = texU + depth;
            float u2 = u1 + width;
            float u3 = u2 + width;
            float u4 = u2 + depth;
            float u5 = u4 + width;
            float v1 = texV + depth;
            float v2 = v1 + height;
            this.quads = new TexturedQuad[]{
                    quad(posX2, posY1, posZ1, posX1, posY1, posZ2, u1, texV, u2, v1, texWidth, texHeight, true),
                    quad(posX2, posY2, posZ2, posX1, posY2, posZ1, u2, v1, u3, texV, texWidth, texHeight, true),
                    quad(posX1, posY1, posZ1, posX1, posY2, posZ2, texU, v1, u1, v2, texWidth, texHeight, false),
                    quad(posX1, posY1, posZ1, posX2, posY2, posZ1, u1, v1, u2, v2, texWidth, texHeight, false),
                    quad(posX2, posY1, posZ2, posX2, posY2, posZ1, u2, v1, u4, v2, texWidth, texHeight, false),
                    quad(posX2, posY1, posZ2, posX1, posY2, posZ2, u4, v1, u5, v2, texWidth, texHeight, false)
            };
        }

        /**
         * A face spanning two opposite corners of the box (one coordinate shared, or y shared for
         * the top/bottom faces), mapped to the pixel rectangle (ua,va)-(ub,vb).
         */
        private static TexturedQuad quad(float ax, float ay, float az, float bx, float by, float bz,
                                         float ua, float va, float ub, float vb, float texWidth, float texHeight,
                                         boolean horizontal) {
            float u0 = ua / texWidth;
            float u1 = ub / texWidth;
            float v0 = va / texHeight;
            float v1 = vb / texHeight;
            PositionTextureVertex[] vertices;
            if (horizontal) {
                vertices = new PositionTextureVertex[]{
                        new PositionTextureVertex(ax, ay, az, u1, v0),
                        new PositionTextureVertex(bx, ay, az, u0, v0),
                        new PositionTextureVertex(bx, by, bz, u0, v1),
                        new PositionTextureVertex(ax, by, bz, u1, v1)
                };
            } else {
                vertices = new PositionTextureVertex[]{
                        new PositionTextureVertex(ax, by, az, u1, v0),
                        new PositionTextureVertex(bx, by, bz, u0, v0),
                        new PositionTextureVertex(bx, ay, bz, u0, v1),
                        new PositionTextureVertex(ax, ay, az, u1, v1)
                };
            }
            return new TexturedQuad(vertices);
        }
    }

    /** One face: four corners. */
    public static class TexturedQuad {
        public final PositionTextureVertex[] vertexPositions;

        public TexturedQuad(PositionTextureVertex[] vertexPositions) {
            this.vertexPositions = vertexPositions;
        }
    }

    /** A corner: position (model units) and normalised texture coordinates. */
    public static class PositionTextureVertex {
        public final Vector3f position;
        public final float textureU;
        public final float textureV;

        public PositionTextureVertex(float x, float y, float z, float u, float v) {
            this.position = new Vector3f(x, y, z);
            this.textureU = u;
            this.textureV = v;
        }
    }
}
