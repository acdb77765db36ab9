// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package com.mojang.blaze3d.vertex;

/** One shared headless Tesselator; end() drops the batch. */
public class Tesselator {
    private static final Tesselator f_85907_ = new Tesselator();
    private final BufferBuilder f_85908_ = new BufferBuilder(256);

    /** getInstance. */
    public static Tesselator m_85913_() {
        return f_85907_;
    }

    /** getBuilder. */
    public BufferBuilder m_85915_() {
        return f_85908_;
    }

    /** end. */
    public void m_85914_() {
        f_85908_.endStandIn();
    }
}
