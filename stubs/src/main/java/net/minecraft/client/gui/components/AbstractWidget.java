// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

/**
 * A rectangular widget. A left click (button 0) inside the bounds of an active, visible widget
 * calls onClick and is consumed; rendering only draws the message through GuiGraphics.
 */
public abstract class AbstractWidget implements Renderable, GuiEventListener, NarratableEntry {
    protected int f_93618_;
    protected int f_93619_;
    private int f_93620_;
    private int f_93621_;
    private Component f_93614_;
    protected boolean f_93622_;
    /** active. */
    public boolean f_93623_ = true;
    /** visible. */
    public boolean f_93624_ = true;
    private boolean f_93616_;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.f_93620_ = x;
        this.f_93621_ = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.f_93614_ = message;
    }

    /** getX. */
    public int m_252754_() { return f_93620_; }
    /** getY. */
    public int m_252907_() { return f_93621_; }
    /** setX. */
    public void m_252865_(int x) { this.f_93620_ = x; }
    /** setY. */
    public void m_253211_(int y) { this.f_93621_ = y; }
    /** getWidth. */
    public int m_5711_() { return f_93618_; }
    /** getHeight. */
    public int m_93694_() { return f_93619_; }
    /** setWidth. */
    public void m_93674_(int width) { this.f_93618_ = width; }

    /** getMessage. */
    public Component m_6035_() { return f_93614_; }
    /** setMessage. */
    public void m_93666_(Component message) { this.f_93614_ = message; }

    /** isActive. */
    @Override
    public boolean m_142518_() { return f_93624_ && f_93623_; }

    @Override
    public boolean m_93696_() { return f_93616_; }

    @Override
    public void m_93692_(boolean focused) { this.f_93616_ = focused; }

    /** isHoveredOrFocused. */
    public boolean m_198029_() { return f_93622_ || f_93616_; }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) {
            return;
        }
        // Unlike the game, hover here also needs the widget to be active and visible. The game's
        // render marks a widget hovered from the bounds alone, so a disabled widget under the
        // pointer still counts as hovered there.
        f_93622_ = m_5953_(mouseX, mouseY);
        m_87963_(graphics, mouseX, mouseY, partialTick);
    }

    /** renderWidget: draws the message (the stand-in GuiGraphics only records text). */
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // In the game renderWidget is abstract and each widget draws itself. This default only
        // records the message text at the widget's top-left corner.
        if (f_93614_ != null && graphics.font() != null) {
            graphics.m_280430_(graphics.font(), f_93614_, f_93620_, f_93621_, 0xFFFFFF);
        }
    }

    /** onClick. */
    public void m_5716_(double mouseX, double mouseY) { }
    /** onRelease. */
    public void m_7691_(double mouseX, double mouseY) { }
    /** onDrag. */
    protected void m_7212_(double mouseX, double mouseY, double dragX, double dragY) { }

    /** isValidClickButton: left button only. */
    protected boolean m_7972_(int button) { return button == 0; }

    /** clicked: active, visible and inside the bounds. */
    protected boolean m_93680_(double mouseX, double mouseY) {
        return f_93623_ && f_93624_ && inBounds(mouseX, mouseY);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (f_93623_ && f_93624_ && m_7972_(button) && m_93680_(mouseX, mouseY)) {
            // The game plays the button click sound before onClick; no sound is played here.
            m_5716_(mouseX, mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (m_7972_(button)) {
            m_7691_(mouseX, mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (m_7972_(button)) {
            m_7212_(mouseX, mouseY, dragX, dragY);
            return true;
        }
        return false;
    }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return f_93623_ && f_93624_ && inBounds(mouseX, mouseY);
    }

    private boolean inBounds(double mouseX, double mouseY) {
        return mouseX >= f_93620_ && mouseY >= f_93621_ && mouseX < f_93620_ + f_93618_ && mouseY < f_93621_ + f_93619_;
    }
}
