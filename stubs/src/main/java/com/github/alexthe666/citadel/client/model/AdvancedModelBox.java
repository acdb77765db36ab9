// Stand-in of the Citadel library (used by Alex's Mobs and Ice and Fire), not part of this project: only what the project's reflective Citadel backend reads.
package com.github.alexthe666.citadel.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import org.joml.Quaternionf;

/**
 * One named box of a Citadel model: a rotation point (pivot, model units), rotation angles in
 * radians, scales, visibility, its cubes (cubeList) and its child boxes (childModels, each child
 * knowing its parent). addBox makes a cube at the current texture offset with box-unwrapped
 * texture coordinates normalised by the model's texture size. Rendering walks the tree and draws
 * nothing.
 */
public class AdvancedModelBox {
    public String boxName;
    public float rotationPointX;
    public float rotationPointY;
    public float rotationPointZ;
    public float rotateAngleX;
    public float rotateAngleY;
    public float rotateAngleZ;
    public float scaleX = 1.0F;
    public float scaleY = 1.0F;
    public float scaleZ = 1.0F;
    public boolean showModel = true;
    public boolean isHidden;
    public boolean mirror;
    public float defaultRotationX;
    public float defaultRotationY;
    public float defaultRotationZ;
    public float defaultPositionX;
    public float defaultPositionY;
    public float defaultPositionZ;
    public float textureWidth;
    public float textureHeight;
    public final List<TabulaModelRenderUtils.ModelBox> cubeList = new ArrayList<>();
    public final List<AdvancedModelBox> childModels = new ArrayList<>();
    private int textureOffsetX;
    private int textureOffsetY;
    private AdvancedModelBox parent;

    public AdvancedModelBox(AdvancedEntityModel<?> model, String name) {
        this.boxName = name;
        this.textureWidth = model.texWidth;
        this.textureHeight = model.texHeight;
    }

    public AdvancedModelBox(AdvancedEntityModel<?> model) {
        this(model, null);
    }

    public AdvancedModelBox(AdvancedEntityModel<?> model, int textureOffsetX, int textureOffsetY) {
        this(model, null);
        setTextureOffset(textureOffsetX, textureOffsetY);
    }

    public AdvancedModelBox setTextureOffset(int x, int y) {
        this.textureOffsetX = x;
        this.textureOffsetY = y;
        return this;
    }

    public void setRotationPoint(float x, float y, float z) {
        this.rotationPointX = x;
        this.rotationPointY = y;
        this.rotationPointZ = z;
    }

    public AdvancedModelBox addBox(float x, float y, float z, int width, int height, int depth) {
        return addBox(x, y, z, width, height, depth, 0.0F);
    }

    public AdvancedModelBox addBox(float x, float y, float z, int width, int height, int depth, float inflate) {
        cubeList.add(new TabulaModelRenderUtils.ModelBox(textureOffsetX, textureOffsetY, x, y, z, width, height, depth, inflate,
                textureWidth, textureHeight));
        return this;
    }

    /** Makes the box a child of this one (a box has one parent; a re-added box moves). */
    public void addChild(AdvancedModelBox child) {
        if (child.parent != null) {
            child.parent.childModels.remove(child);
        }
        childModels.add(child);
        child.parent = this;
    }

    public AdvancedModelBox getParent() {
        return parent;
    }

    public void setParent(AdvancedModelBox parent) {
        this.parent = parent;
    }

    public void updateDefaultPose() {
        defaultRotationX = rotateAngleX;
        defaultRotationY = rotateAngleY;
        defaultRotationZ = rotateAngleZ;
        defaultPositionX = rotationPointX;
        defaultPositionY = rotationPointY;
        defaultPositionZ = rotationPointZ;
    }

    public void resetToDefaultPose() {
        rotateAngleX = defaultRotationX;
        rotateAngleY = defaultRotationY;
        rotateAngleZ = defaultRotationZ;
        rotationPointX = defaultPositionX;
        rotationPointY = defaultPositionY;
        rotationPointZ = defaultPositionZ;
    }

    /** Moves into the box's frame: pivot in blocks, rotation Z then Y then X, then scale. */
    public void translateAndRotate(PoseStack poseStack) {
        poseStack.m_252880_(rotationPointX / 16.0F, rotationPointY / 16.0F, rotationPointZ / 16.0F);
        if (rotateAngleX != 0.0F || rotateAngleY != 0.0F || rotateAngleZ != 0.0F) {
            poseStack.m_252781_(new Quaternionf().rotationZYX(rotateAngleZ, rotateAngleY, rotateAngleX));
        }
        if (scaleX != 1.0F || scaleY != 1.0F || scaleZ != 1.0F) {
            poseStack.m_85841_(scaleX, scaleY, scaleZ);
        }
    }

    public void render(PoseStack poseStack, VertexConsumer consumer, int packedLight, int packedOverlay,
                       float red, float green, float blue, float alpha) {
        if (!showModel || isHidden) {
            return;
        }
        poseStack.m_85836_();
        translateAndRotate(poseStack);
        for (AdvancedModelBox child : childModels) {
            child.render(poseStack, consumer, packedLight, packedOverlay, red, green, blue, alpha);
        }
        poseStack.m_85849_();
    }

    @Override
    public String toString() {
        return "AdvancedModelBox[" + boxName + "]";
    }
}
