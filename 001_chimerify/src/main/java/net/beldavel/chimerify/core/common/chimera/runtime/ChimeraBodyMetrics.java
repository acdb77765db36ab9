/*
 * Immutable bundle of a Chimera body's derived geometry: its size, eye height, a physics box given
 * as a min and max per axis, step height, several offsets, a bounds centre and per-part hit
 * volumes. ChimeraBodyMetricsBuilder fills it in block units from a part tree. ChimeraRuntime
 * falls back to empty() when it is given null. The nested Builder starts from the same values as
 * empty(), so any field left unset keeps the player-sized default. Neither path checks the values,
 * so a min above its max, or a null list, passes through unchanged.
 */
package net.beldavel.chimerify.core.common.chimera.runtime;

import java.util.Collections;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Physics bounds are kept per axis rather than as an AABB; in the values produced here, X and Z
 * are centred on zero and Y starts at 0.
 */
public record ChimeraBodyMetrics(
        float width,
        float height,
        float eyeHeight,
        float physicsMinX,
        float physicsMaxX,
        float physicsMinY,
        float physicsMaxY,
        float physicsMinZ,
        float physicsMaxZ,
        float stepHeight,
        Vec3 visualOffset,
        Vec3 cameraOffset,
        Vec3 movementOffset,
        Vec3 boundsCenter,
        List<ChimeraHitVolume> hitVolumes
) {
    /**
     * Default player-sized body: 0.6 wide and 1.8 tall, with the eye at 1.62. The box runs from
     * -0.3 to 0.3 on X and Z and from 0 to 1.8 on Y, step height is 0.6, the bounds centre sits at
     * half the height (0.9) and there are no hit volumes.
     */
    public static ChimeraBodyMetrics empty() {
        return new ChimeraBodyMetrics(
                0.6F,
                1.8F,
                1.62F,
                -0.3F,
                0.3F,
                0.0F,
                1.8F,
                -0.3F,
                0.3F,
                0.6F,
                Vec3.f_82478_,
                Vec3.f_82478_,
                Vec3.f_82478_,
                new Vec3(0.0D, 0.9D, 0.0D),
                Collections.emptyList()
        );
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Mutable fluent builder with no synchronisation; every setter returns this so that calls
     * chain, and a later call to the same setter overwrites an earlier one.
     */
    public static class Builder {
        private float width = 0.6F;
        private float height = 1.8F;
        private float eyeHeight = 1.62F;
        private float physicsMinX = -0.3F;
        private float physicsMaxX = 0.3F;
        private float physicsMinY = 0.0F;
        private float physicsMaxY = 1.8F;
        private float physicsMinZ = -0.3F;
        private float physicsMaxZ = 0.3F;
        private float stepHeight = 0.6F;
        private Vec3 visualOffset = Vec3.f_82478_;
        private Vec3 cameraOffset = Vec3.f_82478_;
        private Vec3 movementOffset = Vec3.f_82478_;
        /**
         * The default centre is half of the default height of 1.8; setting height alone does not
         * move it, so set both together.
         */
        private Vec3 boundsCenter = new Vec3(0.0D, 0.9D, 0.0D);
        private List<ChimeraHitVolume> hitVolumes = Collections.emptyList();

        public Builder width(float width) {
            this.width = width;
            return this;
        }

        public Builder height(float height) {
            this.height = height;
            return this;
        }

        public Builder eyeHeight(float eyeHeight) {
            this.eyeHeight = eyeHeight;
            return this;
        }

        public Builder physicsMinX(float physicsMinX) {
            this.physicsMinX = physicsMinX;
            return this;
        }

        public Builder physicsMaxX(float physicsMaxX) {
            this.physicsMaxX = physicsMaxX;
            return this;
        }

        public Builder physicsMinY(float physicsMinY) {
            this.physicsMinY = physicsMinY;
            return this;
        }

        public Builder physicsMaxY(float physicsMaxY) {
            this.physicsMaxY = physicsMaxY;
            return this;
        }

        public Builder physicsMinZ(float physicsMinZ) {
            this.physicsMinZ = physicsMinZ;
            return this;
        }

        public Builder physicsMaxZ(float physicsMaxZ) {
            this.physicsMaxZ = physicsMaxZ;
            return this;
        }

        public Builder stepHeight(float stepHeight) {
            this.stepHeight = stepHeight;
            return this;
        }

        public Builder visualOffset(Vec3 visualOffset) {
            this.visualOffset = visualOffset;
            return this;
        }

        public Builder cameraOffset(Vec3 cameraOffset) {
            this.cameraOffset = cameraOffset;
            return this;
        }

        public Builder movementOffset(Vec3 movementOffset) {
            this.movementOffset = movementOffset;
            return this;
        }

        public Builder boundsCenter(Vec3 boundsCenter) {
            this.boundsCenter = boundsCenter;
            return this;
        }

        /**
         * The list is stored as given, with no copy, so later changes to it show up in the built
         * record.
         */
        public Builder hitVolumes(List<ChimeraHitVolume> hitVolumes) {
            this.hitVolumes = hitVolumes;
            return this;
        }

        /**
         * Builds a record from the current field values; the builder stays usable and can build
         * again.
         */
        public ChimeraBodyMetrics build() {
            return new ChimeraBodyMetrics(
                    width,
                    height,
                    eyeHeight,
                    physicsMinX,
                    physicsMaxX,
                    physicsMinY,
                    physicsMaxY,
                    physicsMinZ,
                    physicsMaxZ,
                    stepHeight,
                    visualOffset,
                    cameraOffset,
                    movementOffset,
                    boundsCenter,
                    hitVolumes
            );
        }
    }
}
