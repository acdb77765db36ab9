/*
 * Recursively checks a part tree against attachment rules. Only children under runtime attachment
 * keys are checked: each must be a non-body part strictly smaller than its parent. Their number
 * may not exceed the parent's non-plug sockets, and no socket id may repeat under one parent. The
 * key helpers are public, so callers can recognise runtime keys and read their socket id the same
 * way.
 */
package net.beldavel.chimerify.core.gameplay.chimera;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.beldavel.chimerify.api.chimera.CanonicalPartSlot;
import net.beldavel.chimerify.core.data.ChimerifyPart;

public class ChimeraStructureValidator {

    public static boolean validate(ChimerifyPart part) {
        if (part == null) return false;

        int capacity = countAttachCapacity(part);
        int used = 0;
        float parentSize = part.getSize();
        Set<Integer> occupiedSocketIds = new HashSet<>();

        // A part with no children passes even when its capacity is zero.
        if (part.children == null || part.children.isEmpty()) return true;

        for (Map.Entry<String, ChimerifyPart> entry : part.children.entrySet()) {
            // Children under other keys are skipped along with their whole subtrees.
            if (!isRuntimeAttachmentKey(entry.getKey())) continue;
            ChimerifyPart child = entry.getValue();
            if (child == null) return false;

            if (child.getCanonicalSlot() == CanonicalPartSlot.BODY ||
                child.getPartCategory() == ChimerifyPart.PartCategory.BODY) {
                return false;
            }

            if (++used > capacity) return false;

            int socketId = extractSocketIdFromRuntimeKey(entry.getKey());
            // A key without a parsable socket id yields -1 and skips the duplicate check.
            if (socketId >= 0 && !occupiedSocketIds.add(socketId)) {
                return false;
            }

            float childSize = child.getSize();
            // Sizes must strictly shrink at each level, and a non-positive size on either side
            // fails.
            if (parentSize <= 0.0F || childSize <= 0.0F || childSize >= parentSize) {
                return false;
            }

            if (!validate(child)) return false;
        }
        return true;
    }

    private static int countAttachCapacity(ChimerifyPart part) {
        if (part == null || part.sockets == null || part.sockets.isEmpty()) return 0;
        int capacity = 0;
        for (ChimerifyPart.Socket socket : part.sockets) {
            if (!socket.isPlug) capacity++;
        }
        return Math.max(0, capacity);
    }

    /**
     * Example: "arm_sock2_1234567" passes, because it contains "_sock" and ends in seven digits
     * after its last underscore; "arm_sock2_12345" fails with only five.
     */
    public static boolean isRuntimeAttachmentKey(String key) {
        if (key == null || key.isEmpty()) return false;
        if (key.startsWith("runtime:")) return true;
        if (!key.contains("_sock")) return false;

        int underscore = key.lastIndexOf('_');
        if (underscore < 0 || underscore >= key.length() - 1) return false;

        int digits = 0;
        for (int i = underscore + 1; i < key.length(); i++) {
            if (!Character.isDigit(key.charAt(i))) return false;
            digits++;
        }
        return digits >= 6;
    }

    /**
     * Reads the digits between the last "_sock" and the next underscore: "arm_sock2_1234567" gives
     * 2, while a key with nothing or no underscore after the marker gives -1.
     */
    public static int extractSocketIdFromRuntimeKey(String key) {
        if (key == null || key.isEmpty()) return -1;
        int marker = key.lastIndexOf("_sock");
        if (marker < 0) return -1;
        int start = marker + "_sock".length();
        if (start >= key.length()) return -1;
        int end = key.indexOf('_', start);
        if (end <= start) return -1;
        try {
            return Integer.parseInt(key.substring(start, end));
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }
}
