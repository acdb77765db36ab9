// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * One node of an entity model: a pose (pivot x/y/z in model units of 1/16 block, rotations in
 * radians, scales), its cubes and its named children. The cube list and the children map are
 * private final fields (f_104212_ / f_104213_) that the project finds by type and shape; they are
 * the only List and Map fields of this class. Rendering walks the tree but draws nothing.
 */
public final class ModelPart {
    /** x (pivot). */
    public float f_104200_;
    /** y (pivot). */
    public float f_104201_;
    /** z (pivot). */
    public float f_104202_;
    /** xRot. */
    public float f_104203_;
    /** yRot. */
    public float f_104204_;
    /** zRot. */
    public float f_104205_;
    /** xScale. */
    public float f_233553_ = 1.0F;
    /** yScale. */
    public float f_233554_ = 1.0F;
    /** zScale. */
    public float f_233555_ = 1.0F;
    /** visible. */
    public boolean f_104207_ = true;
    /** skipDraw (probed by this Mojang name): the part's own cubes are skipped, children still render. */
    public boolean skipDraw;

    private final List<ModelPart.Cube> f_104212_;
    private final Map<String, ModelPart> f_104213_;

    public ModelPart(List<ModelPart.Cube> cubes, Map<String, ModelPart> children) {
        this.f_104212_ = List.copyOf(cubes);
        this.f_104213_ = Collections.unmodifiableMap(new LinkedHashMap<>(children));
    }

    /** getChild: throws NoSuchElementException when there is no child of that name. */
    public ModelPart m_171324_(String name) {
        ModelPart child = f_104213_.get(name);
        if (child == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return child;
    }

    /** hasChild. */
    public boolean m_233562_(String name) {
        return f_104213_.containsKey(name);
    }

    /** setPos. */
    public void m_104227_(float x, float y, float z) {
        this.f_104200_ = x;
        this.f_104201_ = y;
        this.f_104202_ = z;
    }

    /** setRotation. */
    public void m_171327_(float xRot, float yRot, float zRot) {
        this.f_104203_ = xRot;
        this.f_104204_ = yRot;
        this.f_104205_ = zRot;
    }

    /** copyFrom: pose and scale of another part. */
    public void m_104315_(ModelPart other) {
        this.f_233553_ = other.f_233553_;
        this.f_233554_ = other.f_233554_;
        this.f_233555_ = other.f_233555_;
        this.f_104203_ = other.f_104203_;
        this.f_104204_ = other.f_104204_;
        this.f_104205_ = other.f_104205_;
        this.f_104200_ = other.f_104200_;
        this.f_104201_ = other.f_104201_;
        this.f_104202_ = other.f_104202_;
    }

    /** isEmpty. */
    public boolean m_171326_() {
        return f_104212_.isEmpty();
    }

    /**
     * translateAndRotate: translate by the pivot in blocks (x/16, y/16, z/16), rotate Z then Y
     * then X, then scale when a scale is not 1.
     */
    public void m_104299_(PoseStack poseStack) {
        poseStack.m_252880_(f_104200_ / 16.0F, f_104201_ / 16.0F, f_104202_ / 16.0F);
        if (f_104203_ != 0.0F || f_104204_ != 0.0F || f_104205_ != 0.0F) {
            poseStack.m_252781_(new Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
        }
        if (f_233553_ != 1.0F || f_233554_ != 1.0F || f_233555_ != 1.0F) {
            poseStack.m_85841_(f_233553_, f_233554_, f_233555_);
        }
    }

    /** render(PoseStack, VertexConsumer, light, overlay). */
    public void m_104301_(PoseStack poseStack, VertexConsumer consumer, int packedLight, int packedOverlay) {
        m_104306_(poseStack, consumer, packedLight, packedOverlay, 1.0F, 1.0F, 1.0F, 1.0F);
    }

    /** render(..., r, g, b, a): walks visible parts with their transforms; nothing is drawn. */
    public void m_104306_(PoseStack poseStack, VertexConsumer consumer, int packedLight, int packedOverlay,
                          float red, float green, float blue, float alpha) {
        if (!f_104207_ || (f_104212_.isEmpty() && f_104213_.isEmpty())) {
            return;
        }
        poseStack.m_85836_();
        m_104299_(poseStack);
        for (ModelPart child : f_104213_.values()) {
            child.m_104306_(poseStack, consumer, packedLight, packedOverlay, red, green, blue, alpha);
        }
        poseStack.m_85849_();
    }

    /**
     * A box in model units: min corner and size, with its six faces (down, up, west, north, east,
     * south) as 4-vertex polygons carrying the usual box-unwrap texture coordinates, normalised
     * by the texture size.
     */
    public static final class Cube {
        private final ModelPart.Polygon[] f_104341_;
        /** minX. */
        public final float f_104335_;
        /** minY. */
        public final float f_104336_;
        /** minZ. */
        public final float f_104337_;
        /** maxX. */
        public final float f_104338_;
        /** maxY. */
        public final float f_104339_;
        /** maxZ. */
        public final float f_104340_;

        /** The simplified stand-in cube: texture offset (0, 0) on a 64x64 texture. */
        public Cube(float minX, float minY, float minZ, float sizeX, float sizeY, float sizeZ) {
            this(0, 0, minX, minY, minZ, sizeX, sizeY, sizeZ, 0.0F, 64.0F, 64.0F);
        }

        /**
         * Texture offset (texU, texV) in pixels, min corner and size in model units, an inflation
         * (grow) added on every side without changing the texture layout, and the texture size.
         */
        public Cube(int texU, int texV, float minX, float minY, float minZ, float sizeX, float sizeY, float sizeZ,
                    float grow, float texWidth, float texHeight) {
            this.f_104335_ = minX;
            this.f_104336_ = minY;
            this.f_104337_ = minZ;
            this.f_104338_ = minX + sizeX;
            this.f_104339_ = minY + sizeY;
            this.f_104340_ = minZ + sizeZ;
            float x0 = minX - grow;
            float y0 = minY - grow;
            float z0 = minZ - grow;
            float x1 = f_104338_ + grow;
            float y1 = f_104339_ + grow;
            float z1 = f_104340_ + grow;
            float u0 = texU;
            float u1 = texU + sizeZ;
            float u2 = texU + sizeZ + sizeX;
            float u3 = texU + sizeZ + sizeX + sizeX;
            float u4 = texU + sizeZ + sizeX + sizeZ;
            float u5 = texU + sizeZ + sizeX + sizeZ + sizeX;
            float v0 = texV;
            float v1 = texV + sizeZ;
            float v2 = texV + sizeZ + sizeY;
            this.f_104341_ = new ModelPart.Polygon[]{
                    face(x0, y0, z1, x1, y0, z1, x1, y0, z0, x0, y0, z0, u1, v0, u2, v1, texWidth, texHeight, 0, -1, 0),
                    face(x1, y1, z1, x0, y1, z1, x0, y1, z0, x1, y1, z0, u2, v1, u3, v0, texWidth, texHeight, 0, 1, 0),
                    face(x0, y1, z1, x0, y1, z0, x0, y0, z0, x0, y0, z1, u0, v1, u1, v2, texWidth, texHeight, -1, 0, 0),
                    face(x0, y1, z0, x1, y1, z0, x1, y0, z0, x0, y0, z0, u1, v1, u2, v2, texWidth, texHeight, 0, 0, -1),
                    face(x1, y1, z0, x1, y1, z1, x1, y0, z1, x1, y0, z0, u2, v1, u4, v2, texWidth, texHeight, 1, 0, 0),
                    face(x1, y1, z1, x0, y1, z1, x0, y0, z1, x1, y0, z1, u4, v1, u5, v2, texWidth, texHeight, 0, 0, 1)
            };
        }

        /** A quad from four corners (a, b, c, d) mapped to the pixel rectangle (ua,va)-(ub,vb). */
        private static ModelPart.Polygon face(float ax, float ay, float az, float bx, float by, float bz,
                                              float cx, float cy, float cz, float dx, float dy, float dz,
                                              float ua, float va, float ub, float vb, float texWidth, float texHeight,
                                              float nx, float ny, float nz) {
            float uMin = ua / texWidth;
            float uMax = ub / texWidth;
            float vMin = va / texHeight;
            float vMax = vb / texHeight;
            return new ModelPart.Polygon(new ModelPart.Vertex[]{
                    new ModelPart.Vertex(ax, ay, az, uMax, vMin),
                    new ModelPart.Vertex(bx, by, bz, uMin, vMin),
                    new ModelPart.Vertex(cx, cy, cz, uMin, vMax),
                    new ModelPart.Vertex(dx, dy, dz, uMax, vMax)
            }, new Vector3f(nx, ny, nz));
        }
    }

    /** One face: its four vertices (array field, the only array here) and its normal. */
    public static final class Polygon {
        public final ModelPart.Vertex[] f_104359_;
        public final Vector3f f_104360_;

        public Polygon(ModelPart.Vertex[] vertices, Vector3f normal) {
            this.f_104359_ = vertices;
            this.f_104360_ = normal;
        }
    }

    /** A corner: position in model units and texture coordinates (u, v), normalised 0..1. */
    public static final class Vertex {
        public final Vector3f f_104371_;
        public final float f_104372_;
        public final float f_104373_;

        public Vertex(float x, float y, float z, float u, float v) {
            this.f_104371_ = new Vector3f(x, y, z);
            this.f_104372_ = u;
            this.f_104373_ = v;
        }
    }
}
