/*
 * Names the handler that an assembled large payload is routed to, and maps each constant to the
 * integer sent on the wire.
 */
package net.beldavel.chimerify.core.network.payload;

import java.util.HashMap;
import java.util.Map;

public enum LargePayloadType {
    SPAWN_FLESH(0),
    APPLY_CHIMERA(2),
    SYNC_INVENTORY(3),
    SYNC_ACTIVE_CHIMERA(4);

    private static final Map<Integer, LargePayloadType> BY_ID = new HashMap<>();

    static {
        for (LargePayloadType type : values()) {
            BY_ID.put(type.id, type);
        }
    }

    private final int id;

    LargePayloadType(int id) {
        this.id = id;
    }

    public int id() {
        return id;
    }

    /**
     * Unknown ids, including the unassigned 1, return null.
     */
    public static LargePayloadType fromId(int id) {
        return BY_ID.get(id);
    }
}
