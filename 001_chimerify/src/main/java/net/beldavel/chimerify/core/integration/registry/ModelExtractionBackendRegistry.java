/*
 * Stores extraction backends in a static concurrent map keyed by trimmed, lower-cased id and
 * chooses the best one for a model. register rejects blank ids and replaces entries with the same
 * key. findBestForModel keeps backends that report canExtractGraph and supportsModel and ranks
 * them by priority, then by smaller id. The detector reads all() to build its own per-backend
 * report.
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

import net.beldavel.chimerify.api.integration.ModelExtractionBackend;

import org.slf4j.Logger;

public final class ModelExtractionBackendRegistry {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Map<String, ModelExtractionBackend> BACKENDS = new ConcurrentHashMap<>();

    private ModelExtractionBackendRegistry() {
    }

    public static void register(ModelExtractionBackend backend) {
        ModelExtractionBackend nonNullBackend = Objects.requireNonNull(backend, "backend");
        String backendId = normalize(nonNullBackend.backendId());
        if (backendId.isEmpty()) {
            throw new IllegalArgumentException("ModelExtractionBackend.backendId must not be blank.");
        }

        // Same replacement rule as the profile registry: the same instance or the same class is
        // silent, a different class logs a warning.
        ModelExtractionBackend replaced = BACKENDS.put(backendId, nonNullBackend);
        if (replaced == null || replaced == nonNullBackend) {
            return;
        }
        // A replacement of the same implementation class is not reported.
        if (replaced.getClass().equals(nonNullBackend.getClass())) {
            return;
        }
        LOGGER.warn("[Chimerify] Extraction backend '{}' was replaced.", backendId);
    }

    public static Optional<ModelExtractionBackend> findById(String backendId) {
        return Optional.ofNullable(BACKENDS.get(normalize(backendId)));
    }

    public static Optional<ModelExtractionBackend> findBestForModel(Object model) {
        ModelExtractionBackend best = null;
        for (ModelExtractionBackend backend : BACKENDS.values()) {
            // These calls are not wrapped, so an exception from canExtractGraph or supportsModel
            // leaves this method.
            if (backend == null || !backend.canExtractGraph() || !backend.supportsModel(model)) {
                continue;
            }
            if (best == null || compare(backend, best) > 0) {
                best = backend;
            }
        }
        return Optional.ofNullable(best);
    }

    /**
     * Read-only live view; the detector iterates it, so its order follows the map, not priority.
     */
    public static Collection<ModelExtractionBackend> all() {
        return Collections.unmodifiableCollection(BACKENDS.values());
    }

    public static void clear() {
        BACKENDS.clear();
    }

    /**
     * Example: priorities 10 and 5 pick the 10; equal priorities with ids "alpha" and "beta" pick
     * "alpha", the smaller id. A null side counts as priority 0 with an empty id.
     */
    private static int compare(ModelExtractionBackend left, ModelExtractionBackend right) {
        int leftPriority = left != null ? left.priority() : 0;
        int rightPriority = right != null ? right.priority() : 0;
        if (leftPriority != rightPriority) {
            return Integer.compare(leftPriority, rightPriority);
        }

        // On a priority tie the lexicographically smaller id ranks higher.
        String leftId = left != null ? normalize(left.backendId()) : "";
        String rightId = right != null ? normalize(right.backendId()) : "";
        return -leftId.compareTo(rightId);
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
