// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.HashMap;
import java.util.Map;
import net.minecraftforge.client.settings.IKeyConflictContext;

/**
 * A named key binding. The game counts presses in clickCount and consumeClick takes one; here a
 * press is recorded with click() (the session presses keys by name through ALL), and
 * setDown(boolean) tracks the held state.
 */
public class KeyMapping {
    /** Every mapping created, by name (the game keeps the same map). */
    public static final Map<String, KeyMapping> ALL = new HashMap<>();

    private final String f_90813_;
    private final IKeyConflictContext keyConflictContext;
    private final InputConstants.Type type;
    private final int f_90815_;
    private final String f_90816_;
    private boolean f_90817_;
    private int f_90818_;

    public KeyMapping(String name, IKeyConflictContext keyConflictContext, InputConstants.Type type, int keyCode, String category) {
        this.f_90813_ = name;
        this.keyConflictContext = keyConflictContext;
        this.type = type;
        this.f_90815_ = keyCode;
        this.f_90816_ = category;
        ALL.put(name, this);
    }

    /** getName. */
    public String m_90860_() {
        return f_90813_;
    }

    /** getCategory. */
    public String m_90858_() {
        return f_90816_;
    }

    /** The default key code (GLFW). */
    public int getDefaultKeyCode() {
        return f_90815_;
    }

    public IKeyConflictContext getKeyConflictContext() {
        return keyConflictContext;
    }

    /** consumeClick: true once per recorded press. */
    public boolean m_90859_() {
        if (f_90818_ == 0) {
            return false;
        }
        f_90818_--;
        return true;
    }

    /** isDown. */
    public boolean m_90857_() {
        return f_90817_;
    }

    /** setDown. */
    public void m_7249_(boolean down) {
        this.f_90817_ = down;
    }

    /** Stand-in hook: records one press, as the game does when the key goes down. */
    public void click() {
        f_90818_++;
    }

    @Override
    public String toString() {
        return "KeyMapping[" + f_90813_ + "]";
    }
}
