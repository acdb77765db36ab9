// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.client;

/** Client options; only the GUI-hidden flag and the camera type are kept. */
public class Options {
    /** hideGui. */
    public boolean f_92062_;
    private CameraType f_92063_ = CameraType.FIRST_PERSON;

    /** getCameraType. */
    public CameraType m_92176_() {
        return f_92063_;
    }

    /** setCameraType. */
    public void m_92157_(CameraType type) {
        this.f_92063_ = type;
    }
}
