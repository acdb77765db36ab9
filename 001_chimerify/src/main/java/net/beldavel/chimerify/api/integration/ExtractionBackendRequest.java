/*
 * Pairs a model object with an entity type id; a null id becomes empty.
 */
package net.beldavel.chimerify.api.integration;

public record ExtractionBackendRequest(
        Object model,
        String entityTypeId
) {
    public ExtractionBackendRequest {
        entityTypeId = entityTypeId != null ? entityTypeId : "";
    }
}
