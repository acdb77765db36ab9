// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;

/**
 * Headless draw context. Nothing is drawn; the text of every string draw is recorded in order
 * (drawnText(), a stand-in hook) so a console can show what a screen put up. drawString returns
 * the x just after the text (x + font width), as the game's layout code expects.
 */
public class GuiGraphics {
    private final Minecraft f_279544_;
    private final PoseStack f_279612_ = new PoseStack();
    private final MultiBufferSource.BufferSource f_279627_;
    private final List<String> drawnText = new ArrayList<>();
    private final List<String> drawnTextAt = new ArrayList<>();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.f_279544_ = minecraft;
        this.f_279627_ = bufferSource;
    }

    /** Stand-in convenience: the client singleton and its buffer source. */
    public GuiGraphics() {
        this(Minecraft.m_91087_(), Minecraft.m_91087_().m_91269_().m_110104_());
    }

    /** pose. */
    public PoseStack m_280168_() {
        return f_279612_;
    }

    /** bufferSource. */
    public MultiBufferSource.BufferSource m_280091_() {
        return f_279627_;
    }

    /** guiWidth. */
    public int m_280182_() {
        return f_279544_.m_91268_().m_85445_();
    }

    /** guiHeight. */
    public int m_280206_() {
        return f_279544_.m_91268_().m_85446_();
    }

    /** The client font (stand-in helper used by widgets). */
    public Font font() {
        return f_279544_ == null ? null : f_279544_.f_91062_;
    }

    /** Stand-in hook: the text of every string drawn so far, in order. */
    public List<String> drawnText() {
        return Collections.unmodifiableList(drawnText);
    }

    /** The same texts with the screen position they were drawn at (stand-in hook). */
    public List<String> drawnTextAt() {
        return Collections.unmodifiableList(drawnTextAt);
    }

    /** fill. */
    public void m_280509_(int minX, int minY, int maxX, int maxY, int color) {
    }

    /** drawString(Font, String, x, y, color). */
    public int m_280488_(Font font, String text, int x, int y, int color) {
        return m_280056_(font, text, x, y, color, true);
    }

    /** drawString(Font, String, x, y, color, dropShadow). */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) {
            return x;
        }
        drawnText.add(text);
        org.joml.Vector3f at = f_279612_.m_85850_().m_252922_().transformPosition(x, y, 0, new org.joml.Vector3f());
        drawnTextAt.add(text + " at " + Math.round(at.x) + "," + Math.round(at.y));
        return x + font.m_92895_(text);
    }

    /** drawString(Font, Component, x, y, color). */
    public int m_280430_(Font font, Component text, int x, int y, int color) {
        return m_280056_(font, Font.plain(text), x, y, color, true);
    }

    /** drawCenteredString(Font, String, centreX, y, color). */
    public void m_280137_(Font font, String text, int centreX, int y, int color) {
        if (text != null) {
            m_280056_(font, text, centreX - font.m_92895_(text) / 2, y, color, true);
        }
    }

    /** drawCenteredString(Font, Component, centreX, y, color). */
    public void m_280653_(Font font, Component text, int centreX, int y, int color) {
        m_280137_(font, Font.plain(text), centreX, y, color);
    }

    /** renderTooltip(Font, Component, mouseX, mouseY): recorded like a string draw. */
    public void m_280557_(Font font, Component text, int mouseX, int mouseY) {
        m_280056_(font, Font.plain(text), mouseX, mouseY, 0xFFFFFF, true);
    }

    /** flush. */
    public void m_280262_() {
        f_279627_.m_109911_();
    }
}
