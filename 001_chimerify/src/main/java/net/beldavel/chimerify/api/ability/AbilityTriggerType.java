package net.beldavel.chimerify.api.ability;

/**
 * Supported trigger policies for ability dispatch and grant decisions.
 */
public enum AbilityTriggerType {
    /**
     * Triggered by hotkeys/slot actions only.
     */
    HOTKEY,

    /**
     * Triggered by commands/API callers only.
     */
    COMMAND,

    /**
     * Reserved for internal-only runtime triggers.
     */
    INTERNAL
}
