/*
 * Keeps, in a static map shared across the server, the last game tick at which each player used
 * each ability id. markUsed writes it after a successful execution, and getLastUseTick reads it.
 */
package net.beldavel.chimerify.core.ability.runtime;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Server-side cooldown tracker for ability ids.
 */
public final class AbilityCooldownTracker {
    private static final Map<UUID, Map<String, Long>> LAST_USE_TICKS = new ConcurrentHashMap<>();

    private AbilityCooldownTracker() {
    }

    public static long getLastUseTick(UUID playerId, String abilityId) {
        if (playerId == null || abilityId == null || abilityId.isBlank()) {
            // Long.MIN_VALUE means "no recorded use" for invalid keys, unknown players and unknown
            // ids alike, so callers cannot tell these apart.
            return Long.MIN_VALUE;
        }
        Map<String, Long> perPlayer = LAST_USE_TICKS.get(playerId);
        if (perPlayer == null) {
            return Long.MIN_VALUE;
        }
        return perPlayer.getOrDefault(abilityId, Long.MIN_VALUE);
    }

    public static void markUsed(UUID playerId, String abilityId, long gameTick) {
        if (playerId == null || abilityId == null || abilityId.isBlank()) {
            return;
        }
        // A player's inner map is created on that player's first mark, and a later mark for the
        // same id overwrites the earlier tick.
        LAST_USE_TICKS
            .computeIfAbsent(playerId, id -> new ConcurrentHashMap<>())
            .put(abilityId, gameTick);
    }
}
