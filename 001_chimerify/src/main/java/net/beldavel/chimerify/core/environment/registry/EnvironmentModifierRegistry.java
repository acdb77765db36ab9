/*
 * Keeps one process-wide table of EnvironmentModifier instances, keyed by their trimmed modifierId
 * and held in a ConcurrentHashMap. register adds or replaces entries, find and all read them,
 * applyAll hands one EnvironmentContext to every entry, and clear empties the table. Lookups trim
 * their key the same way registration does, so " heat " and "heat" reach the same entry.
 */
package net.beldavel.chimerify.core.environment.registry;

import com.mojang.logging.LogUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.beldavel.chimerify.api.environment.EnvironmentContext;
import net.beldavel.chimerify.api.environment.EnvironmentModifier;

import org.slf4j.Logger;

public final class EnvironmentModifierRegistry {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Map<String, EnvironmentModifier> MODIFIERS = new ConcurrentHashMap<>();

    private EnvironmentModifierRegistry() {
    }

    public static void register(EnvironmentModifier modifier) {
        EnvironmentModifier nonNullModifier = Objects.requireNonNull(modifier, "modifier");
        String modifierId = normalize(nonNullModifier.modifierId());
        // A null or whitespace-only id becomes an empty string and is rejected, so the table never
        // holds an empty key.
        if (modifierId.isEmpty()) {
            throw new IllegalArgumentException("EnvironmentModifier.modifierId must not be blank.");
        }

        EnvironmentModifier previous = MODIFIERS.put(modifierId, nonNullModifier);
        // Registering the same instance again is silent; a different instance under an existing id
        // replaces it and logs a warning.
        if (previous != null && previous != nonNullModifier) {
            LOGGER.warn("[Chimerify] Environment modifier '{}' was replaced.", modifierId);
        }
    }

    public static Optional<EnvironmentModifier> find(String modifierId) {
        return Optional.ofNullable(MODIFIERS.get(normalize(modifierId)));
    }

    public static Collection<EnvironmentModifier> all() {
        // The returned view is live: later register and clear calls show through it, but callers
        // cannot modify the table with it.
        return Collections.unmodifiableCollection(MODIFIERS.values());
    }

    public static void applyAll(EnvironmentContext context) {
        // Order follows the hash map, not registration order, and an exception from one modifier
        // stops the ones after it.
        for (EnvironmentModifier modifier : MODIFIERS.values()) {
            modifier.apply(context);
        }
    }

    public static void clear() {
        MODIFIERS.clear();
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }
}
