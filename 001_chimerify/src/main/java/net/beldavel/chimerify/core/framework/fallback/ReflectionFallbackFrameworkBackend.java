/*
 * Acts as a catch-all extraction backend: it accepts any non-null model, walks it with
 * GenericTraversalFallbackExtractor and turns the resulting node map into an ExtractedPartGraph
 * through FrameworkExtractionMapper, under its own backend id and description. Its priority of
 * -1000 sits far below the ModelPart backend's 1000. It keeps no model state, so capture always
 * yields empty and restore does nothing.
 */
package net.beldavel.chimerify.core.framework.fallback;

import java.util.Map;
import java.util.Optional;

import net.beldavel.chimerify.api.integration.ExtractedPartGraph;
import net.beldavel.chimerify.api.integration.ExtractionBackendRequest;
import net.beldavel.chimerify.api.integration.ModelExtractionBackend;
import net.beldavel.chimerify.core.extraction.ExtractionContext;
import net.beldavel.chimerify.core.framework.modelpart.FrameworkExtractionMapper;
import net.minecraft.resources.ResourceLocation;

/**
 * Last-resort generic backend used only when no stronger backend is eligible.
 */
public final class ReflectionFallbackFrameworkBackend implements ModelExtractionBackend {
    public static final String BACKEND_ID = "chimerify_core:reflection_fallback_framework";

    @Override
    public String backendId() { return BACKEND_ID; }

    @Override
    public boolean supportsModel(Object model) { return model != null; }

    @Override
    public SupportEvaluation evaluateSupport(Object model) {
        if (model == null) {
            return SupportEvaluation.unsupported("model is null");
        }
        return SupportEvaluation.supported(
                "generic fallback accepts non-null model; reached when no stronger backend is eligible " +
                        "and model is only generic-readable via reflection");
    }

    /**
     * Fixed at -1000, the lowest priority among the backends shown here.
     */
    @Override
    public int priority() { return -1000; }

    @Override
    public String describe() { return "ReflectionFallbackFramework"; }

    @Override
    public Optional<ExtractedPartGraph> extractGraph(ExtractionBackendRequest request) {
        // A missing request or model gives an empty result rather than an exception.
        if (request == null || request.model() == null) {
            return Optional.empty();
        }
        // A blank or unparsable entity type id becomes null instead of aborting the extraction.
        ResourceLocation entityType = parseEntityType(request.entityTypeId());
        Map<String, ExtractionContext.ExtractedNode> extracted =
                GenericTraversalFallbackExtractor.tryExtract(request.model(), entityType, null);
        // A null map and an empty map both mean nothing was readable, and both are reported as an
        // absent graph.
        if (extracted == null || extracted.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(FrameworkExtractionMapper.toExtractedPartGraph(BACKEND_ID, describe(), extracted));
    }

    @Override
    public Optional<Object> captureModelState(Object model) {
        // This backend captures no model state.
        return Optional.empty();
    }

    @Override
    public void restoreModelState(Object model, Object snapshot) {
        // No-op: no state is ever captured by this backend.
    }

    /**
     * Null, blank or rejected ids give null; any exception from the ResourceLocation constructor
     * is swallowed, so a malformed id only drops the entity type.
     */
    private static ResourceLocation parseEntityType(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return new ResourceLocation(raw);
        } catch (Exception ignored) {
            return null;
        }
    }
}
