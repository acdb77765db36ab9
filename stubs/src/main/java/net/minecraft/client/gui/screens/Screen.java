// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

/**
 * A headless screen that can be driven from a console. init(Minecraft, width, height) sets the
 * client, font and size, drops the old widgets and runs init(). Input goes where the game sends
 * it: a click to the first child that takes it (which then becomes focused; a left click also
 * starts a drag), drags to the focused child, scrolls and releases to the child under the
 * pointer, keys and typed characters to the focused child. Escape (256) closes the screen.
 */
public abstract class Screen implements Renderable, GuiEventListener {
    /** title. */
    protected final Component f_96539_;
    /** minecraft. */
    protected Minecraft f_96541_;
    /** width. */
    public int f_96543_;
    /** height. */
    public int f_96544_;
    /** font. */
    protected Font f_96547_;
    /** renderables. */
    public final List<Renderable> f_169369_ = new ArrayList<>();
    private final List<GuiEventListener> f_96540_ = new ArrayList<>();
    private final List<NarratableEntry> f_169368_ = new ArrayList<>();
    private GuiEventListener f_94675_;
    private boolean f_94676_;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /** getTitle. */
    public Component m_96636_() {
        return f_96539_;
    }

    /** init(Minecraft, int, int): called by Minecraft.setScreen. */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_169413_();
        m_7522_(null);
        m_7856_();
    }

    /** init: subclasses add their widgets here. */
    protected void m_7856_() {
    }

    /** removed: called when another screen replaces this one. */
    public void m_7861_() {
    }

    /** tick. */
    public void m_86600_() {
    }

    /** isPauseScreen. */
    public boolean m_7043_() {
        return true;
    }

    /** shouldCloseOnEsc. */
    public boolean m_6913_() {
        return true;
    }

    /** onClose. */
    public void m_7379_() {
        if (f_96541_ != null) {
            f_96541_.m_91152_(null);
        }
    }

    /** addRenderableWidget. */
    protected <T extends GuiEventListener & Renderable & NarratableEntry> T m_142416_(T widget) {
        f_169369_.add(widget);
        f_96540_.add(widget);
        f_169368_.add(widget);
        return widget;
    }

    /** addRenderableOnly. */
    protected <T extends Renderable> T m_169394_(T renderable) {
        f_169369_.add(renderable);
        return renderable;
    }

    /** addWidget. */
    protected <T extends GuiEventListener & NarratableEntry> T m_7787_(T widget) {
        f_96540_.add(widget);
        f_169368_.add(widget);
        return widget;
    }

    /** removeWidget. */
    protected void m_169411_(GuiEventListener widget) {
        if (widget instanceof Renderable renderable) {
            f_169369_.remove(renderable);
        }
        if (widget instanceof NarratableEntry narratable) {
            f_169368_.remove(narratable);
        }
        f_96540_.remove(widget);
        if (f_94675_ == widget) {
            f_94675_ = null;
        }
    }

    /** clearWidgets. */
    protected void m_169413_() {
        f_169369_.clear();
        f_96540_.clear();
        f_169368_.clear();
    }

    /** children. */
    public List<? extends GuiEventListener> m_6702_() {
        return f_96540_;
    }

    /** getFocused. */
    public GuiEventListener m_7222_() {
        return f_94675_;
    }

    /** setFocused: the old child loses focus, the new one gains it. */
    public void m_7522_(GuiEventListener focused) {
        if (f_94675_ != null && f_94675_ != focused) {
            f_94675_.m_93692_(false);
        }
        if (focused != null) {
            focused.m_93692_(true);
        }
        this.f_94675_ = focused;
    }

    /** isDragging. */
    public boolean m_7282_() {
        return f_94676_;
    }

    /** setDragging. */
    public void m_7897_(boolean dragging) {
        this.f_94676_ = dragging;
    }

    /** getChildAt. */
    public Optional<GuiEventListener> m_94729_(double mouseX, double mouseY) {
        for (GuiEventListener child : f_96540_) {
            if (child.m_5953_(mouseX, mouseY)) {
                return Optional.of(child);
            }
        }
        return Optional.empty();
    }

    /** renderBackground: nothing to draw headless. */
    public void m_280273_(GuiGraphics graphics) {
    }

    /** render: renders every renderable in insertion order. */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : new ArrayList<>(f_169369_)) {
            renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : new ArrayList<>(f_96540_)) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                m_7522_(child);
                if (button == 0) {
                    m_7897_(true);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        m_7897_(false);
        return m_94729_(mouseX, mouseY).filter(child -> child.m_6348_(mouseX, mouseY, button)).isPresent();
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return f_94675_ != null && m_7282_() && button == 0
                && f_94675_.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return m_94729_(mouseX, mouseY).filter(child -> child.m_6050_(mouseX, mouseY, delta)).isPresent();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && m_6913_()) {
            m_7379_();
            return true;
        }
        return f_94675_ != null && f_94675_.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        return f_94675_ != null && f_94675_.m_7920_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        return f_94675_ != null && f_94675_.m_5534_(codePoint, modifiers);
    }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return true;
    }
}
