// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;

/**
 * The headless client singleton, made on first getInstance(). player and level start null; the
 * console session sets f_91074_ / f_91073_ directly. The window is 854x480 at GUI scale 2, so
 * screens get a 427x240 GUI size. The entity render dispatcher is built on first use (it needs
 * the vanilla entity types).
 */
public class Minecraft {
    private static Minecraft f_90981_;

    /** font. */
    public final Font f_91062_ = new Font();
    /** options. */
    public final Options f_91066_ = new Options();
    /** mouseHandler. */
    public final MouseHandler f_91067_ = new MouseHandler();
    /** level. */
    public ClientLevel f_91073_;
    /** player. */
    public LocalPlayer f_91074_;
    /** screen. */
    public Screen f_91080_;

    private final Window f_90990_ = new Window();
    private final RenderBuffers f_91060_ = new RenderBuffers();
    private EntityRenderDispatcher f_91061_;
    private float frameTime;

    protected Minecraft() {
    }

    /** getInstance. */
    public static synchronized Minecraft m_91087_() {
        if (f_90981_ == null) {
            f_90981_ = new Minecraft();
        }
        return f_90981_;
    }

    /**
     * setScreen: the old screen's removed() runs, then the new one becomes current and is
     * initialised with this client and the GUI-scaled window size (init(Minecraft, int, int)).
     */
    public void m_91152_(Screen screen) {
        if (f_91080_ != null) {
            f_91080_.m_7861_();
        }
        f_91080_ = screen;
        if (screen != null) {
            screen.m_6575_(this, f_90990_.m_85445_(), f_90990_.m_85446_());
        }
    }

    /** getWindow. */
    public Window m_91268_() {
        return f_90990_;
    }

    /** renderBuffers. */
    public RenderBuffers m_91269_() {
        return f_91060_;
    }

    /** getEntityRenderDispatcher. */
    public synchronized EntityRenderDispatcher m_91290_() {
        if (f_91061_ == null) {
            f_91061_ = new EntityRenderDispatcher(f_91062_);
        }
        return f_91061_;
    }

    /** getFrameTime: the partial tick, 0 unless the session sets it with setFrameTime. */
    public float m_91296_() {
        return frameTime;
    }

    /** Stand-in hook: the partial tick that getFrameTime answers. */
    public void setFrameTime(float partialTick) {
        this.frameTime = partialTick;
    }
}
