/*
 * Constructs the iceandfire addon entry point, routes a hippogryph model by its iceandfire id, and
 * checks that the addon's own Citadel backend handles it and tags the graph with that backend's
 * id.
 */
package net.beldavel.chimerify.addon.iceandfire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.github.alexthe666.iceandfire.client.model.ModelHippogryph;

import net.beldavel.chimerify.addon.iceandfire.framework.citadel.IceAndFireCitadelBackend;
import net.beldavel.chimerify.api.integration.ExtractedPartGraph;
import net.beldavel.chimerify.core.integration.bootstrap.CoreIntegrationBootstrap;
import net.beldavel.chimerify.core.integration.runtime.ModelExtractionBackendDetector;
import net.beldavel.chimerify.core.integration.runtime.ModelExtractionBackendDetector.RoutedExtraction;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ChimerifyIceAndFireIntegrationModTest {

    @AfterEach
    void resetRegistries() {
        // Clears what constructing the mod registered, so that it does not leak into later tests.
        CoreIntegrationBootstrap.reset();
    }

    @Test
    void constructedModExtractsAnIceAndFireCitadelModelUnderItsOwnId() {
        new ChimerifyIceAndFireIntegrationMod();

        RoutedExtraction routed = ModelExtractionBackendDetector.routeAndExtract(
                new ModelHippogryph(), new ResourceLocation("iceandfire", "hippogryph"));

        assertInstanceOf(IceAndFireCitadelBackend.class, routed.detection().backend());
        ExtractedPartGraph graph = routed.extractedGraph().orElseThrow();
        // The id differs from the alexsmobs addon's, so graphs from the two Citadel backends can
        // be told apart.
        assertEquals("chimerify_iceandfire:citadel_framework", graph.backendId());
        // Only the first root is checked; this model's top part has the path citadel/body rather
        // than citadel/root.
        assertEquals("citadel/body", graph.roots().get(0).stablePath());
    }
}
