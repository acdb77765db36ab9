// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.client;

/**
 * Pointer position in window (framebuffer) pixels, 854x480 in the stand-in window. The session
 * moves the pointer by writing the two fields.
 */
public class MouseHandler {
    /** xpos. */
    public double f_91507_;
    /** ypos. */
    public double f_91508_;

    /** xpos. */
    public double m_91589_() {
        return f_91507_;
    }

    /** ypos. */
    public double m_91594_() {
        return f_91508_;
    }
}
