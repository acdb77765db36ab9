// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * A one-line text field. While focused (the screen focuses it when it is clicked) it takes typed
 * characters at the cursor and edits with Backspace (259), Delete (261), Left (263), Right (262),
 * Home (268) and End (269). Every change of the value calls the responder with the new value.
 * The value never grows past maxLength (default 32).
 */
public class EditBox extends AbstractWidget {
    private final Font f_94092_;
    private String f_94093_ = "";
    private int f_94094_ = 32;
    private boolean f_94098_ = true;
    private int f_94101_;
    private Consumer<String> f_94089_;
    private Component f_256860_;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.f_94092_ = font;
    }

    /** setValue: truncated to maxLength; the cursor moves to the end. */
    public void m_94144_(String value) {
        String text = value == null ? "" : value;
        this.f_94093_ = text.length() > f_94094_ ? text.substring(0, f_94094_) : text;
        this.f_94101_ = f_94093_.length();
        onValueChange();
    }

    /** getValue. */
    public String m_94155_() {
        return f_94093_;
    }

    /** setResponder. */
    public void m_94151_(Consumer<String> responder) {
        this.f_94089_ = responder;
    }

    /** setMaxLength: a longer current value is cut and reported. */
    public void m_94199_(int maxLength) {
        this.f_94094_ = maxLength;
        if (f_94093_.length() > maxLength) {
            f_94093_ = f_94093_.substring(0, maxLength);
            f_94101_ = Math.min(f_94101_, maxLength);
            onValueChange();
        }
    }

    /** setHint. */
    public void m_257771_(Component hint) {
        this.f_256860_ = hint;
    }

    /** setEditable. */
    public void m_94186_(boolean editable) {
        this.f_94098_ = editable;
    }

    /** setVisible. */
    public void m_94194_(boolean visible) {
        this.f_93624_ = visible;
    }

    /** getCursorPosition. */
    public int m_94207_() {
        return f_94101_;
    }

    /** insertText: replaces nothing, inserts at the cursor, keeps within maxLength. */
    public void m_94164_(String text) {
        StringBuilder allowed = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (isAllowed(c)) {
                allowed.append(c);
            }
        }
        int room = f_94094_ - f_94093_.length();
        if (room <= 0 || allowed.length() == 0) {
            return;
        }
        String insert = allowed.length() > room ? allowed.substring(0, room) : allowed.toString();
        f_94093_ = f_94093_.substring(0, f_94101_) + insert + f_94093_.substring(f_94101_);
        f_94101_ += insert.length();
        onValueChange();
    }

    private boolean canConsumeInput() {
        return f_93624_ && m_93696_() && f_94098_;
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (!canConsumeInput() || !isAllowed(codePoint)) {
            return false;
        }
        m_94164_(Character.toString(codePoint));
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        switch (keyCode) {
            case 259 -> {
                if (f_94101_ > 0) {
                    f_94093_ = f_94093_.substring(0, f_94101_ - 1) + f_94093_.substring(f_94101_);
                    f_94101_--;
                    onValueChange();
                }
                return true;
            }
            case 261 -> {
                if (f_94101_ < f_94093_.length()) {
                    f_94093_ = f_94093_.substring(0, f_94101_) + f_94093_.substring(f_94101_ + 1);
                    onValueChange();
                }
                return true;
            }
            case 263 -> {
                f_94101_ = Math.max(0, f_94101_ - 1);
                return true;
            }
            case 262 -> {
                f_94101_ = Math.min(f_94093_.length(), f_94101_ + 1);
                return true;
            }
            case 268 -> {
                f_94101_ = 0;
                return true;
            }
            case 269 -> {
                f_94101_ = f_94093_.length();
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /** onClick: the cursor goes to the end (the stand-in font has no per-character hit test). */
    @Override
    public void m_5716_(double mouseX, double mouseY) {
        f_94101_ = f_94093_.length();
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (f_94092_ == null) {
            return;
        }
        if (f_94093_.isEmpty() && f_256860_ != null && !m_93696_()) {
            graphics.m_280430_(f_94092_, f_256860_, m_252754_() + 4, m_252907_() + 4, 0x707070);
        } else {
            graphics.m_280488_(f_94092_, f_94093_, m_252754_() + 4, m_252907_() + 4, 0xE0E0E0);
        }
    }

    private void onValueChange() {
        if (f_94089_ != null) {
            f_94089_.accept(f_94093_);
        }
    }

    /** The game's chat-character rule: no section sign, no control characters, no DEL. */
    private static boolean isAllowed(char c) {
        return c != '\u00a7' && c >= ' ' && c != 127;
    }
}
