/*
 * Constructs the alexsmobs addon entry point and checks that this alone lets the core detector
 * route a grizzly bear model to AlexsMobsCitadelBackend through a profile. It then inspects the
 * part graph that the backend extracts. The bootstrap is reset after each test, so the addon's
 * registrations do not carry into other tests.
 */
package net.beldavel.chimerify.addon.alexsmobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.github.alexthe666.alexsmobs.client.model.ModelGrizzlyBear;

import java.util.List;

import net.beldavel.chimerify.addon.alexsmobs.framework.citadel.AlexsMobsCitadelBackend;
import net.beldavel.chimerify.api.integration.ExtractedPartGraph;
import net.beldavel.chimerify.api.integration.ExtractedPartNode;
import net.beldavel.chimerify.core.integration.bootstrap.CoreIntegrationBootstrap;
import net.beldavel.chimerify.core.integration.runtime.ModelExtractionBackendDetector;
import net.beldavel.chimerify.core.integration.runtime.ModelExtractionBackendDetector.DetectionSource;
import net.beldavel.chimerify.core.integration.runtime.ModelExtractionBackendDetector.RoutedExtraction;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ChimerifyAlexsMobsIntegrationModTest {

    @AfterEach
    void resetRegistries() {
        CoreIntegrationBootstrap.reset();
    }

    @Test
    void constructedModExtractsAnAlexsMobsCitadelModelThroughItsProfile() {
        // The instance is discarded; constructing it is the only setup that the routing below
        // gets.
        new ChimerifyAlexsMobsIntegrationMod();

        RoutedExtraction routed = ModelExtractionBackendDetector.routeAndExtract(
                new ModelGrizzlyBear(), new ResourceLocation("alexsmobs", "grizzly_bear"));

        assertEquals(DetectionSource.PROFILE, routed.detection().source());
        // The detail names the matching profile as profile=<id>, and here the addon's
        // namespace-wide default covers the grizzly_bear id.
        assertEquals("profile=chimerify_alexsmobs:namespace_default", routed.detection().detail());
        assertInstanceOf(AlexsMobsCitadelBackend.class, routed.detection().backend());
        ExtractedPartGraph graph = routed.extractedGraph().orElseThrow();
        assertEquals("chimerify_alexsmobs:citadel_framework", graph.backendId());
        assertEquals(1, graph.roots().size());
        // The bear model yields a single top-level node named root, and every body part hangs
        // under it.
        ExtractedPartNode root = graph.roots().get(0);
        assertEquals("citadel/root", root.stablePath());
        // The child paths are compared with the citadel/root/ prefix removed, and they must come
        // in exactly this order.
        assertEquals(List.of("body", "head", "legbackleft", "legbackright", "legfrontleft", "legfrontright"),
                root.children().stream().map(child -> child.stablePath().substring("citadel/root/".length())).toList());
        // The head's pivot is read from the box, and its two cubes (skull and snout) come along.
        ExtractedPartNode head = root.children().get(1);
        assertEquals(-19.0F, head.transform().pivotY());
        assertEquals(2, head.cubes().size());
    }
}
