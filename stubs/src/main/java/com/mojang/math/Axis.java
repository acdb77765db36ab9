// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package com.mojang.math;

import org.joml.Quaternionf;

/** A rotation axis; each call answers a new quaternion for a right-handed rotation about it. */
@FunctionalInterface
public interface Axis {
    /** ZP */
    Axis f_252403_ = radians -> new Quaternionf().rotationZ(radians);
    /** YP */
    Axis f_252436_ = radians -> new Quaternionf().rotationY(radians);
    /** XP */
    Axis f_252529_ = radians -> new Quaternionf().rotationX(radians);

    /** rotation(radians) */
    Quaternionf m_252961_(float radians);

    /** rotationDegrees(degrees) */
    default Quaternionf m_252977_(float degrees) {
        return m_252961_((float) Math.toRadians(degrees));
    }
}
