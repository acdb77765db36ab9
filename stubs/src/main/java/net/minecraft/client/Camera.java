// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

/** A camera that only holds its position (origin until set). */
public class Camera {
    private Vec3 f_90552_ = new Vec3(0.0D, 0.0D, 0.0D);

    /** getPosition. */
    public Vec3 m_90583_() {
        return f_90552_;
    }

    /** setPosition (protected in the game, public here so the session can place the camera). */
    public void m_90584_(Vec3 position) {
        this.f_90552_ = position;
    }
}
