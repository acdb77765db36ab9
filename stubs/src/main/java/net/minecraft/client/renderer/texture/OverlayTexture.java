// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** NO_OVERLAY: u 0, v 10 packed as v << 16 | u. */
    public static final int f_118083_ = 10 << 16;

    /** pack(u, v). */
    public static int m_118093_(int u, int v) {
        return u | v << 16;
    }
}
