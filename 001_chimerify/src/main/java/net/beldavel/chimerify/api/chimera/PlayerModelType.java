/*
 * Only a case-insensitive "slim" gives SLIM; anything else, including null, gives CLASSIC.
 */
package net.beldavel.chimerify.api.chimera;

/**
 * Player arm model variant.
 */
public enum PlayerModelType {
    CLASSIC,
    SLIM;

    public static PlayerModelType fromString(String name) {
        if ("slim".equalsIgnoreCase(name)) {
            return SLIM;
        }
        return CLASSIC;
    }
}
