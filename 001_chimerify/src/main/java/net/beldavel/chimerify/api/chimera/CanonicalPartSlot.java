package net.beldavel.chimerify.api.chimera;

import java.util.Locale;

/**
 * Canonical part slot classification for extracted model graphs.
 *
 * <p>This enum collapses framework-specific path names into a cross-mod stable
 * slot model.</p>
 */
public enum CanonicalPartSlot {
    HEAD,
    BODY,
    LEG,
    LIMB,
    UNKNOWN;

    /**
     * Classifies a framework-specific path/name into a canonical slot.
     *
     * <p>Returns {@code null} when the identifier is empty or matches no slot.</p>
     */
    public static CanonicalPartSlot fromLegacyIdentifier(String rawIdentifier) {
        // UNKNOWN is never returned here; unclassified or empty input yields null instead.
        if (rawIdentifier == null || rawIdentifier.isEmpty()) {
            return null;
        }
        // Backslashes become forward slashes so that Windows-style paths split the same way.
        String normalized = rawIdentifier.replace('\\', '/').toLowerCase(Locale.ROOT);
        int slash = normalized.lastIndexOf('/');
        // With a trailing slash or no slash, the whole normalized string is used as the leaf. For
        // example, "root/body/" keeps "root/body/".
        String leaf = slash >= 0 && slash < normalized.length() - 1
                ? normalized.substring(slash + 1)
                : normalized;
        // Underscores and spaces are removed, so "Left_Arm" becomes "leftarm".
        leaf = leaf.replace("_", "").replace(" ", "");

        // Order matters because a leaf can contain several tokens. For example, "headbody" is
        // classified as HEAD.
        if (leaf.equals("head") || leaf.contains("head") || leaf.contains("skull")) {
            return HEAD;
        }
        if (leaf.equals("body") || leaf.contains("body") || leaf.contains("torso") || leaf.contains("chest")) {
            return BODY;
        }
        // LEG is checked before LIMB, so "leg_armor" (leaf "legarmor") is LEG even though it
        // contains "arm".
        if (leaf.contains("leg") || leaf.contains("foot") || leaf.contains("hoof") || leaf.contains("paw")) {
            return LEG;
        }
        // These are plain substring tests, so "finger" matches "fin" and gives LIMB.
        if (leaf.contains("arm")
                || leaf.contains("wing")
                || leaf.contains("tail")
                || leaf.contains("appendage")
                || leaf.contains("tentacle")
                || leaf.contains("fin")
                || leaf.contains("claw")
                || leaf.contains("horn")) {
            return LIMB;
        }
        return null;
    }
}
