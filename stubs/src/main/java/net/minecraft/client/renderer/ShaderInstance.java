// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.client.renderer;

/** A shader program handle; headless, only the name is kept. */
public class ShaderInstance {
    private final String f_173299_;

    public ShaderInstance(String name) {
        this.f_173299_ = name;
    }

    /** getName. */
    public String m_173365_() {
        return f_173299_;
    }
}
