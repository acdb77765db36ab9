package net.beldavel.chimerify.api.integration;

import java.util.Optional;

/**
 * Converts animatable entity render-model instances into reconstructable part graphs.
 */
public interface ModelExtractionBackend {
    /**
     * Stable backend id used by {@link MobIntegrationProfile#extractionBackendId()}.
     */
    String backendId();

    /**
     * @return {@code true} when this backend understands the given model instance.
     */
    boolean supportsModel(Object model);

    /**
     * Structured support result with machine-readable reason.
     *
     * <p>Default implementation keeps the boolean decision of {@link #supportsModel(Object)}
     * and only adds a minimal reason string.</p>
     */
    default SupportEvaluation evaluateSupport(Object model) {
        // Backends that only implement supportsModel still report a reason string.
        boolean supported = supportsModel(model);
        return supported
                ? SupportEvaluation.supported("supportsModel=true")
                : SupportEvaluation.unsupported("supportsModel=false");
    }

    /**
     * Optional tie-breaker for overlapping backends.
     */
    default int priority() {
        // All backends tie at 0 unless they override this.
        return 0;
    }

    /**
     * Human-readable backend identity.
     */
    default String describe() {
        // Both describe and frameworkName fall back to backendId when not overridden.
        return backendId();
    }

    /**
     * Advertised graph-extraction capability.
     *
     * <p>Default is {@code true}.</p>
     */
    default boolean canExtractGraph() {
        return true;
    }

    /**
     * Runtime graph extraction contract.
     */
    Optional<ExtractedPartGraph> extractGraph(ExtractionBackendRequest request);

    /**
     * Optional framework identifier.
     */
    default String frameworkName() {
        return backendId();
    }

    /**
     * Optional backend-owned model state capture.
     */
    default Optional<Object> captureModelState(Object model) {
        // An empty Optional means there is nothing for restoreModelState to receive.
        return Optional.empty();
    }

    /**
     * Optional backend-owned model state restore hook.
     */
    default void restoreModelState(Object model, Object snapshot) {
        // No-op default.
    }

    /**
     * Structured backend support evaluation result.
     */
    record SupportEvaluation(boolean supported, String reason) {
        public SupportEvaluation {
            // The canonical constructor maps a null reason to "". The factories below substitute a
            // word instead.
            reason = reason != null ? reason : "";
        }

        public static SupportEvaluation supported(String reason) {
            // A null reason becomes "supported" here but "" via the constructor.
            return new SupportEvaluation(true, reason != null ? reason : "supported");
        }

        public static SupportEvaluation unsupported(String reason) {
            return new SupportEvaluation(false, reason != null ? reason : "unsupported");
        }
    }
}
