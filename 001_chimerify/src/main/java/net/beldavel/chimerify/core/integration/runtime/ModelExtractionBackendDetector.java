/*
 * Decides which extraction backend should read a given model for a given entity type, then
 * optionally runs it. detect evaluates every registered backend into a sorted list of decisions,
 * lets a matching integration profile name a preferred backend, falls back to the highest-ranked
 * eligible backend, and otherwise reports no backend. Every outcome carries the full decision list
 * and reasons for diagnostics. routeAndExtract then calls extractGraph on the chosen backend only
 * when one was found.
 */
package net.beldavel.chimerify.core.integration.runtime;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.beldavel.chimerify.api.integration.ExtractedPartGraph;
import net.beldavel.chimerify.api.integration.ExtractionBackendRequest;
import net.beldavel.chimerify.api.integration.MobIntegrationProfile;
import net.beldavel.chimerify.api.integration.ModelExtractionBackend;
import net.beldavel.chimerify.core.integration.registry.IntegrationProfileRegistry;
import net.beldavel.chimerify.core.integration.registry.ModelExtractionBackendRegistry;
import net.minecraft.resources.ResourceLocation;

public final class ModelExtractionBackendDetector {
    private ModelExtractionBackendDetector() {
    }

    public static DetectionResult detect(Object model, ResourceLocation entityType) {
        // Registers the built-in backends before the registry is read, so detection does not
        // depend on anyone having initialized them earlier.
        ModelExtractionBackendBootstrap.ensureInitialized();
        // A null entity type becomes an empty id, which findForEntityTypeId answers with no
        // profile, so such calls go straight to the automatic choice.
        String entityTypeId = entityType != null ? entityType.toString() : "";
        String modelClass = model != null ? model.getClass().getName() : "";
        List<BackendDecision> decisions = evaluateBackends(model);
        Map<String, BackendDecision> decisionsById = indexById(decisions);

        // The profile path applies only when a profile matches and names a non-blank backend; a
        // profile with a blank extractionBackendId falls through to the automatic choice below as
        // if no profile matched.
        Optional<MobIntegrationProfile> profile = IntegrationProfileRegistry.findForEntityTypeId(entityTypeId);
        if (profile.isPresent()) {
            MobIntegrationProfile integrationProfile = profile.get();
            // Normalized like the decision ids, so a profile naming "ModelPart" finds the decision
            // stored under "modelpart".
            String preferredBackendId = normalize(integrationProfile.extractionBackendId());
            if (!preferredBackendId.isEmpty()) {
                BackendDecision preferredDecision = decisionsById.get(preferredBackendId);
                // The preferred backend wins over any higher-priority eligible backend, but only
                // when it is registered, can extract and supports this model.
                if (preferredDecision != null && preferredDecision.eligible()) {
                    ModelExtractionBackend backend = preferredDecision.backend();
                    return new DetectionResult(
                            normalize(backend.backendId()),
                            DetectionSource.PROFILE,
                            "profile=" + integrationProfile.profileId(),
                            backend,
                            entityTypeId,
                            modelClass,
                            new DetectionDecisionReport(
                                    normalize(backend.backendId()),
                                    preferredDecision.reason(),
                                    decisions,
                                    ""
                            )
                    );
                }

                // The reason is either the preferred backend's own accumulated reasons or the note
                // that no registered backend has that id; it is repeated in the detail and
                // fallback reason of both results below.
                String failureReason = preferredDecision != null
                        ? preferredDecision.reason()
                        : "preferred backend is not registered";
                // The result is tagged AUTO, not PROFILE, and keeps the profile-skip text so logs
                // show why the preference was not honoured.
                BackendDecision autoChoice = findAutoChoice(decisions);
                if (autoChoice != null) {
                    ModelExtractionBackend backend = autoChoice.backend();
                    return new DetectionResult(
                            normalize(backend.backendId()),
                            DetectionSource.AUTO,
                            "profilePreferred=" + preferredBackendId + " skipped: " + failureReason,
                            backend,
                            entityTypeId,
                            modelClass,
                            new DetectionDecisionReport(
                                    normalize(backend.backendId()),
                                    autoChoice.reason(),
                                    decisions,
                                    "profilePreferred=" + preferredBackendId + " skipped: " + failureReason
                            )
                    );
                }

                // With a profile preference and no eligible backend at all, selectedReason holds
                // the no-match summary while detail and fallbackReason hold the profile-skip text.
                return new DetectionResult(
                        "",
                        DetectionSource.NONE,
                        "profilePreferred=" + preferredBackendId + " skipped: " + failureReason,
                        null,
                        entityTypeId,
                        modelClass,
                        new DetectionDecisionReport(
                                "",
                                summarizeNoMatch(decisions),
                                decisions,
                                "profilePreferred=" + preferredBackendId + " skipped: " + failureReason
                        )
                );
            }
        }

        // Reached when no profile matches or the matching profile names no backend.
        BackendDecision autoChoice = findAutoChoice(decisions);
        if (autoChoice != null) {
            ModelExtractionBackend backend = autoChoice.backend();
            return new DetectionResult(
                    normalize(backend.backendId()),
                    DetectionSource.AUTO,
                    backend.describe(),
                    backend,
                    entityTypeId,
                    modelClass,
                    new DetectionDecisionReport(
                            normalize(backend.backendId()),
                            autoChoice.reason(),
                            decisions,
                            ""
                    )
            );
        }

        // summarizeNoMatch is recomputed for each field but depends only on decisions, so the
        // detail, selected reason and fallback reason are the same text.
        return new DetectionResult(
                "",
                DetectionSource.NONE,
                summarizeNoMatch(decisions),
                null,
                entityTypeId,
                modelClass,
                new DetectionDecisionReport("", summarizeNoMatch(decisions), decisions, summarizeNoMatch(decisions))
        );
    }

    public static RoutedExtraction routeAndExtract(Object model, ResourceLocation entityType) {
        DetectionResult primaryDetection = detect(model, entityType);
        return routeAndExtract(model, entityType, primaryDetection);
    }

    /**
     * Passing a result from an earlier detect skips re-evaluating backends, and null makes this
     * overload run detect itself; the backend stored in the result is the one called, even if the
     * registry has changed since.
     */
    public static RoutedExtraction routeAndExtract(
            Object model,
            ResourceLocation entityType,
            DetectionResult detectionResult
    ) {
        DetectionResult primaryDetection = detectionResult != null
                ? detectionResult
                : detect(model, entityType);
        // With no backend chosen, no extraction is attempted and the graph is empty.
        if (!primaryDetection.hasBackend()) {
            return new RoutedExtraction(primaryDetection, Optional.empty());
        }

        String entityTypeId = entityType != null ? entityType.toString() : "";
        ExtractionBackendRequest request = new ExtractionBackendRequest(model, entityTypeId);
        // The request gets the raw model and the entity type in namespace:path form, or an empty
        // string when the type is null.
        Optional<ExtractedPartGraph> extractedGraph = primaryDetection.backend().extractGraph(request);
        return new RoutedExtraction(primaryDetection, extractedGraph);
    }

    /**
     * Builds one decision per registered backend; failures in canExtractGraph or evaluateSupport
     * are caught and recorded as reasons with the matching flag left false, so a throwing backend
     * becomes ineligible instead of aborting detection.
     */
    private static List<BackendDecision> evaluateBackends(Object model) {
        List<BackendDecision> out = new ArrayList<>();
        for (ModelExtractionBackend backend : ModelExtractionBackendRegistry.all()) {
            if (backend == null) {
                continue;
            }

            boolean canExtract = false;
            String reason = "";
            try {
                canExtract = backend.canExtractGraph();
                if (!canExtract) {
                    reason = appendReason(reason, "canExtractGraph=false");
                }
            } catch (Throwable throwable) {
                reason = appendReason(
                        reason,
                        "canExtractGraph threw: " + throwable.getClass().getSimpleName()
                );
            }

            boolean supported = false;
            try {
                // Support is judged with evaluateSupport, which also yields a reason, rather than
                // the supportsModel used by ModelExtractionBackendRegistry.findBestForModel.
                ModelExtractionBackend.SupportEvaluation evaluation = backend.evaluateSupport(model);
                if (evaluation != null) {
                    supported = evaluation.supported();
                    // Reasons accumulate: a backend that cannot extract and reports "unsupported
                    // model" ends with "canExtractGraph=false; unsupported model".
                    reason = appendReason(reason, evaluation.reason());
                } else {
                    reason = appendReason(reason, "evaluateSupport returned null");
                }
            } catch (Throwable throwable) {
                reason = appendReason(
                        reason,
                        "evaluateSupport threw: " + throwable.getClass().getSimpleName()
                );
            }

            out.add(new BackendDecision(
                    normalize(backend.backendId()),
                    backend.describe(),
                    backend.priority(),
                    canExtract,
                    supported,
                    reason,
                    backend
            ));
        }

        // Highest priority first, ties ordered by id.
        out.sort(Comparator
                .comparingInt(BackendDecision::priority)
                .reversed()
                .thenComparing(BackendDecision::backendId));
        // The returned copy is unmodifiable and in ranking order; priorities 10, 5, 5 with ids
        // "b", "a", "c" come out as b, a, c.
        return List.copyOf(out);
    }

    /**
     * Returns the first eligible decision in the sorted list, which has the highest priority and,
     * among equals, the smallest id; null when none qualifies.
     */
    private static BackendDecision findAutoChoice(List<BackendDecision> decisions) {
        if (decisions == null || decisions.isEmpty()) {
            return null;
        }

        for (BackendDecision decision : decisions) {
            if (decision == null) {
                continue;
            }
            if (decision.eligible()) {
                return decision;
            }
        }
        return null;
    }

    /**
     * Keys are the normalized backend ids, matching how preferred ids are normalized; blank ids
     * are skipped and a repeated id keeps the later decision.
     */
    private static Map<String, BackendDecision> indexById(List<BackendDecision> decisions) {
        Map<String, BackendDecision> out = new LinkedHashMap<>();
        if (decisions == null || decisions.isEmpty()) {
            return out;
        }

        for (BackendDecision decision : decisions) {
            if (decision == null || decision.backendId() == null || decision.backendId().isBlank()) {
                continue;
            }
            out.put(decision.backendId(), decision);
        }
        return out;
    }

    /**
     * Each decision renders as id(state: reason), e.g. "alpha(ineligible: canExtractGraph=false)",
     * joined by "; "; "no eligible backends" is returned only when the list holds nothing but
     * nulls.
     */
    private static String summarizeNoMatch(List<BackendDecision> decisions) {
        if (decisions == null || decisions.isEmpty()) {
            return "no backends registered";
        }

        // Only the first four decisions are listed.
        List<String> rendered = new ArrayList<>();
        for (BackendDecision decision : decisions) {
            if (decision == null) {
                continue;
            }
            String state = decision.eligible() ? "eligible" : "ineligible";
            rendered.add(decision.backendId() + "(" + state + ": " + decision.reason() + ")");
            if (rendered.size() >= 4) {
                break;
            }
        }
        return rendered.isEmpty() ? "no eligible backends" : String.join("; ", rendered);
    }

    /**
     * Trims both parts and skips empty additions, so null or blank reasons leave no stray
     * separators.
     */
    private static String appendReason(String current, String addition) {
        String safeCurrent = current != null ? current.trim() : "";
        String safeAddition = addition != null ? addition.trim() : "";
        if (safeAddition.isEmpty()) {
            return safeCurrent;
        }
        if (safeCurrent.isEmpty()) {
            return safeAddition;
        }
        return safeCurrent + "; " + safeAddition;
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * PROFILE means the matched profile's preferred backend was used, AUTO the top eligible
     * backend, NONE that nothing was eligible.
     */
    public enum DetectionSource {
        PROFILE,
        AUTO,
        NONE
    }

    public record DetectionResult(
            String backendId,
            DetectionSource source,
            String detail,
            ModelExtractionBackend backend,
            String entityTypeId,
            String modelClass,
            DetectionDecisionReport decisionReport
    ) {
        /**
         * Both checks matter: NONE results carry an empty id and a null backend, and
         * routeAndExtract relies on this to skip extraction.
         */
        public boolean hasBackend() {
            return backend != null && backendId != null && !backendId.isBlank();
        }

        /**
         * These accessors turn a missing report or field into an empty value, so callers need no
         * null checks.
         */
        public List<BackendDecision> backendDecisions() {
            if (decisionReport == null || decisionReport.decisions() == null) {
                return List.of();
            }
            return decisionReport.decisions();
        }

        public String selectedReason() {
            if (decisionReport == null || decisionReport.selectedReason() == null) {
                return "";
            }
            return decisionReport.selectedReason();
        }

        public String fallbackReason() {
            if (decisionReport == null || decisionReport.fallbackReason() == null) {
                return "";
            }
            return decisionReport.fallbackReason();
        }
    }

    public record BackendDecision(
            String backendId,
            String backendDescription,
            int priority,
            boolean canExtractGraph,
            boolean supportsModel,
            String reason,
            ModelExtractionBackend backend
    ) {
        /**
         * A backend is eligible only when both checks passed without throwing.
         */
        public boolean eligible() {
            return canExtractGraph && supportsModel;
        }
    }

    public record DetectionDecisionReport(
            String selectedBackendId,
            String selectedReason,
            List<BackendDecision> decisions,
            String fallbackReason
    ) {
        /**
         * Nulls become empty strings or an empty list, and decisions are copied, so the report
         * cannot change after construction; List.copyOf also rejects null elements.
         */
        public DetectionDecisionReport {
            selectedBackendId = selectedBackendId != null ? selectedBackendId : "";
            selectedReason = selectedReason != null ? selectedReason : "";
            decisions = decisions != null ? List.copyOf(decisions) : List.of();
            fallbackReason = fallbackReason != null ? fallbackReason : "";
        }
    }

    public record RoutedExtraction(
            DetectionResult detection,
            Optional<ExtractedPartGraph> extractedGraph
    ) {
        public boolean hasGraph() {
            // Tolerates a null Optional as well as an empty one.
            return extractedGraph != null && extractedGraph.isPresent();
        }
    }
}
