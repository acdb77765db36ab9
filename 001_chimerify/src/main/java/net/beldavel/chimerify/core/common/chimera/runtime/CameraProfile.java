/*
 * Holds a fixed eye height and view offset for a Chimera camera; vanilla() gives 1.62 with the
 * Vec3 constant f_82478_ as the offset.
 */
package net.beldavel.chimerify.core.common.chimera.runtime;

import net.minecraft.world.phys.Vec3;

public class CameraProfile {
    private final float eyeHeight;
    private final Vec3 viewOffset;

    public CameraProfile(float eyeHeight, Vec3 viewOffset) {
        this.eyeHeight = eyeHeight;
        this.viewOffset = viewOffset;
    }

    public float getEyeHeight() {
        return eyeHeight;
    }

    public Vec3 getViewOffset() {
        return viewOffset;
    }

    public static CameraProfile vanilla() {
        return new CameraProfile(1.62F, Vec3.f_82478_);
    }
}
