/*
 * Keeps mob integration profiles in a static concurrent map keyed by a trimmed, lower-cased
 * profile id and picks the one that applies to an entity type. register validates and stores a
 * profile, replacing any earlier one with the same key. findForEntityTypeId scans every enabled
 * profile whose matcher accepts the normalized type id and keeps the one compare ranks highest.
 * The map is shared by all callers and is emptied only by clear.
 */
package net.beldavel.chimerify.core.integration.registry;

import com.mojang.logging.LogUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.beldavel.chimerify.api.integration.EntityTypeMatcher;
import net.beldavel.chimerify.api.integration.MobIntegrationProfile;

import org.slf4j.Logger;

public final class IntegrationProfileRegistry {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Keys come from normalize, so " Zombie " and "zombie" map to the same entry.
     */
    private static final Map<String, MobIntegrationProfile> PROFILES_BY_ID = new ConcurrentHashMap<>();

    private IntegrationProfileRegistry() {
    }

    public static void register(MobIntegrationProfile profile) {
        MobIntegrationProfile nonNullProfile = Objects.requireNonNull(profile, "profile");
        String profileId = normalize(nonNullProfile.profileId());
        if (profileId.isEmpty()) {
            throw new IllegalArgumentException("MobIntegrationProfile.profileId must not be blank.");
        }

        EntityTypeMatcher matcher = nonNullProfile.entityTypeMatcher();
        if (matcher == null) {
            throw new IllegalArgumentException("MobIntegrationProfile.entityTypeMatcher must not be null.");
        }

        // put returns the previous entry; re-registering the same instance, or another instance of
        // the same class, replaces it silently, and only a different class triggers the warning.
        MobIntegrationProfile replaced = PROFILES_BY_ID.put(profileId, nonNullProfile);
        if (replaced == null || replaced == nonNullProfile) {
            return;
        }
        // A replacement of the same implementation class is not reported.
        if (replaced.getClass().equals(nonNullProfile.getClass())) {
            return;
        }
        LOGGER.warn("[Chimerify] Integration profile '{}' was replaced.", profileId);
    }

    public static Optional<MobIntegrationProfile> findByProfileId(String profileId) {
        return Optional.ofNullable(PROFILES_BY_ID.get(normalize(profileId)));
    }

    public static Optional<MobIntegrationProfile> findByEntityTypeId(String entityTypeId) {
        return findForEntityTypeId(entityTypeId);
    }

    /**
     * The input is normalized the same way as ids, so "Mod:Beast" is matched as "mod:beast";
     * profiles with enabledByDefault false are never returned here, though findByProfileId still
     * finds them.
     */
    public static Optional<MobIntegrationProfile> findForEntityTypeId(String entityTypeId) {
        String normalizedEntityTypeId = normalize(entityTypeId);
        if (normalizedEntityTypeId.isEmpty()) {
            return Optional.empty();
        }

        MobIntegrationProfile best = null;
        for (MobIntegrationProfile profile : PROFILES_BY_ID.values()) {
            if (profile == null || !profile.enabledByDefault()) {
                continue;
            }
            EntityTypeMatcher matcher = profile.entityTypeMatcher();
            if (matcher == null || !matcher.matches(normalizedEntityTypeId)) {
                continue;
            }
            // ConcurrentHashMap iteration order is not fixed, so the result is stable only because
            // compare ends in an id tie-break and ids are unique map keys.
            if (best == null || compare(profile, best) > 0) {
                best = profile;
            }
        }
        return Optional.ofNullable(best);
    }

    public static Collection<MobIntegrationProfile> all() {
        // A read-only view over the live map values, so later registrations and clear show through
        // it.
        return Collections.unmodifiableCollection(PROFILES_BY_ID.values());
    }

    public static void clear() {
        PROFILES_BY_ID.clear();
    }

    /**
     * Orders by profile priority, then matcher priority, then reversed id; for equal priorities
     * and ids "a" and "b", "a".compareTo("b") is negative and negated to positive, so "a" wins.
     */
    private static int compare(MobIntegrationProfile left, MobIntegrationProfile right) {
        int leftPriority = safeProfilePriority(left);
        int rightPriority = safeProfilePriority(right);
        if (leftPriority != rightPriority) {
            return Integer.compare(leftPriority, rightPriority);
        }

        int leftMatcherPriority = safeMatcherPriority(left != null ? left.entityTypeMatcher() : null);
        int rightMatcherPriority = safeMatcherPriority(right != null ? right.entityTypeMatcher() : null);
        if (leftMatcherPriority != rightMatcherPriority) {
            return Integer.compare(leftMatcherPriority, rightMatcherPriority);
        }

        // On a full tie the lexicographically smaller id ranks higher.
        String leftId = left != null ? normalize(left.profileId()) : "";
        String rightId = right != null ? normalize(right.profileId()) : "";
        return -leftId.compareTo(rightId);
    }

    private static int safeProfilePriority(MobIntegrationProfile profile) {
        if (profile == null) {
            return 0;
        }
        return profile.priority();
    }

    private static int safeMatcherPriority(EntityTypeMatcher matcher) {
        if (matcher == null) {
            return 0;
        }
        return matcher.priority();
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
