/*
 * Declares the mod's seven key mappings and their default keyboard keys, given as GLFW key codes.
 * All of them share one category and use the IN_GAME conflict context. KeyInputEventHandler polls
 * these fields on every key input event.
 */
package net.beldavel.chimerify.core.client.input;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.settings.KeyConflictContext;

import org.lwjgl.glfw.GLFW;

public class Keybindings {
    /**
     * Category translation key shared by every mapping; each mapping's first argument is its own
     * translation key.
     */
    public static final String CATEGORY = "key.category.chimerify";

    /**
     * Defaults to P, but the player can rebind it, so behaviour should be tied to this mapping
     * rather than to the key code.
     */
    public static final KeyMapping KEY_OPEN_DIGESTER = new KeyMapping(
        "key.chimerify.open_digester",
        KeyConflictContext.IN_GAME,
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_P,
        CATEGORY
    );
    public static final KeyMapping KEY_OPEN_EDITOR = new KeyMapping(
        "key.chimerify.open_editor",
        KeyConflictContext.IN_GAME,
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_O,
        CATEGORY
    );

    public static final KeyMapping KEY_OPEN_CHARACTER_STATS = new KeyMapping(
        "key.chimerify.open_character_stats",
        KeyConflictContext.IN_GAME,
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_I,
        CATEGORY
    );
    /**
     * The defaults F, R and G for the three ability mappings correspond to indices 0, 1 and 2 in
     * KeyInputEventHandler.
     */
    public static final KeyMapping KEY_ABILITY_1 = new KeyMapping(
        "key.chimerify.ability_1",
        KeyConflictContext.IN_GAME,
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_F,
        CATEGORY
    );

    public static final KeyMapping KEY_ABILITY_2 = new KeyMapping(
        "key.chimerify.ability_2",
        KeyConflictContext.IN_GAME,
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_R,
        CATEGORY
    );

    public static final KeyMapping KEY_ABILITY_3 = new KeyMapping(
        "key.chimerify.ability_3",
        KeyConflictContext.IN_GAME,
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_G,
        CATEGORY
    );

    /**
     * Defaults to V; each press sends one head-switch packet from KeyInputEventHandler.
     */
    public static final KeyMapping KEY_SWITCH_CAMERA = new KeyMapping(
        "key.chimerify.switch_camera",
        KeyConflictContext.IN_GAME,
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_V,
        CATEGORY
    );
}
