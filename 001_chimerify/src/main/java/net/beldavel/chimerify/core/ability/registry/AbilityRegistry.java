package net.beldavel.chimerify.core.ability.registry;

import com.mojang.logging.LogUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.beldavel.chimerify.api.ability.AbilityDefinition;

import org.slf4j.Logger;

/**
 * Server-side registry of available ability definitions.
 */
public final class AbilityRegistry {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Map<String, AbilityDefinition> DEFINITIONS = new ConcurrentHashMap<>();

    private AbilityRegistry() {
    }

    /**
     * Registers an ability definition in the global registry.
     * Last registration wins for duplicate ids.
     *
     * @param definition ability definition to register
     */
    public static void register(AbilityDefinition definition) {
        AbilityDefinition nonNullDefinition = Objects.requireNonNull(definition, "definition");
        // Ids are trimmed on both register and find, so " foo " and "foo" name the same entry;
        // null or blank ids are rejected here.
        String abilityId = normalizeId(nonNullDefinition.abilityId());
        if (abilityId.isEmpty()) {
            throw new IllegalArgumentException("Ability id must not be blank.");
        }

        AbilityDefinition previous = DEFINITIONS.put(abilityId, nonNullDefinition);
        // Re-registering the same instance is silent; only a different definition under an
        // existing id logs a warning.
        if (previous != null && previous != nonNullDefinition) {
            LOGGER.warn("[Chimerify] Ability '{}' was re-registered. Previous definition has been replaced.", abilityId);
        }
    }

    /**
     * Finds an ability definition by id.
     *
     * @param abilityId ability id
     * @return matching definition when present
     */
    public static Optional<AbilityDefinition> find(String abilityId) {
        String normalized = normalizeId(abilityId);
        // Null or blank lookups never reach the map and always report absent.
        if (normalized.isEmpty()) {
            return Optional.empty();
        }
        return Optional.ofNullable(DEFINITIONS.get(normalized));
    }

    /**
     * Returns an unmodifiable view of the registered ability definitions.
     *
     * @return registered ability definitions
     */
    public static Collection<AbilityDefinition> all() {
        // The view is backed by the map, so later registrations and clear() show through it.
        return Collections.unmodifiableCollection(DEFINITIONS.values());
    }

    /**
     * Indicates whether the registry is empty.
     *
     * @return {@code true} when no ability definitions are registered
     */
    public static boolean isEmpty() {
        return DEFINITIONS.isEmpty();
    }

    /**
     * Clears all registered definitions.
     */
    public static void clear() {
        DEFINITIONS.clear();
    }

    private static String normalizeId(String abilityId) {
        return abilityId == null ? "" : abilityId.trim();
    }
}
