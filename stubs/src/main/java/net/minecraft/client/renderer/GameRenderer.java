// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.client.renderer;

public class GameRenderer {
    private static final ShaderInstance f_172634_ = new ShaderInstance("position_color");

    /** getPositionColorShader: a shared (inert) instance, never null. */
    public static ShaderInstance m_172811_() {
        return f_172634_;
    }
}
