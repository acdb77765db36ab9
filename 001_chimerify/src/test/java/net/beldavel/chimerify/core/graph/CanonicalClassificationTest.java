package net.beldavel.chimerify.core.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.beldavel.chimerify.api.chimera.CanonicalPartSlot;
import net.beldavel.chimerify.api.integration.ExtractedPartCube;
import net.beldavel.chimerify.api.integration.ExtractedPartGraph;
import net.beldavel.chimerify.api.integration.ExtractedPartNode;
import net.beldavel.chimerify.api.integration.ExtractionBackendRequest;
import net.beldavel.chimerify.api.integration.PartTransform;
import net.beldavel.chimerify.core.classification.CanonicalSlotResolver;
import net.beldavel.chimerify.core.classification.HeadTrackingScoreResolver;
import net.beldavel.chimerify.core.client.rig.RigBounds;
import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.beldavel.chimerify.core.extraction.ExtractionContext;
import net.beldavel.chimerify.core.framework.modelpart.FrameworkExtractionMapper;
import net.beldavel.chimerify.core.framework.modelpart.ModelPartFrameworkBackend;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PigModel;
import net.minecraft.client.model.ZombieModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

/**
 * Runs stand-in mob models and extracted part graphs through the steps ModelExtractor takes: the
 * ModelPart backend, validation, mapping to roots, head-tracking scores, the feature graph and
 * slot resolution.
 */
class CanonicalClassificationTest {

    @Test
    void zombieFromTheVanillaModelHasItsTorsoAsBodyItsHeadOnTopTwoLegsAndTwoArms() {
        // ZombieModel keeps no root, so its seven ModelPart fields become unnamed roots, part_0 to
        // part_6 in field order: head, hat, body, right_arm, left_arm, right_leg, left_leg.
        Run run = extractAndClassify(new ZombieModel<Zombie>(HumanoidModel.createStandInRoot()), "minecraft:zombie");

        assertEquals(Set.of("part_2"), run.parts(CanonicalPartSlot.BODY));
        // Up is up for the resolvers: the 8x8x8 head is the top of the model, the feet its bottom.
        // Its HEAD slot is HeadResolver's call; that resolver's 0.10 off for synthetic nodes, which
        // every root of a rootless model is, keeps it below the 0.30 floor.
        assertEquals(run.graph.globalBounds().maxY, run.node("part_0").worldBounds().maxY);
        assertEquals(run.graph.globalBounds().minY, run.node("part_5").subtreeMinY());
        assertEquals(Set.of("part_5", "part_6"), run.parts(CanonicalPartSlot.LEG));
        assertTrue(run.parts(CanonicalPartSlot.LIMB).containsAll(Set.of("part_3", "part_4")));
        assertEquals(Set.of("part_3<->part_4", "part_5<->part_6"), run.pairs());
    }

    @Test
    void pigFromTheVanillaModelHasItsBodyItsHeadOnTopAndFourLegsPairedFrontAndHind() {
        // part_0 to part_5: head (with the snout), body, right_hind_leg, left_hind_leg,
        // right_front_leg, left_front_leg.
        Run run = extractAndClassify(new PigModel<Pig>(PigModel.createStandInRoot()), "minecraft:pig");

        assertEquals(Set.of("part_1"), run.parts(CanonicalPartSlot.BODY));
        assertEquals(run.graph.globalBounds().maxY, run.node("part_0").worldBounds().maxY);
        assertEquals(Set.of("part_2", "part_3", "part_4", "part_5"), run.parts(CanonicalPartSlot.LEG));
        assertEquals(Set.of("part_2<->part_3", "part_4<->part_5"), run.pairs());
    }

    @Test
    void aTreeIsWalkedBelowItsRootThroughEachPartsTurn() {
        // The body carries the head and four legs, and the extracted map holds only the body, so
        // their world placement exists only through the body's transform. The head is turned a
        // quarter about X, so its box only lands in the right place when the rotation reaches the
        // bounds.
        Map<String, ModelPart> legsAndHead = new LinkedHashMap<>();
        legsAndHead.put("head", part(0, -1, -8, (float) (-Math.PI / 2), new ModelPart.Cube(-4, -4, -8, 8, 8, 8)));
        legsAndHead.put("leg_back_l", part(3, 4, 6, 0, new ModelPart.Cube(-2, 0, -2, 4, 7, 4)));
        legsAndHead.put("leg_back_r", part(-3, 4, 6, 0, new ModelPart.Cube(-2, 0, -2, 4, 7, 4)));
        legsAndHead.put("leg_front_l", part(3, 4, -6, 0, new ModelPart.Cube(-2, 0, -2, 4, 7, 4)));
        legsAndHead.put("leg_front_r", part(-3, 4, -6, 0, new ModelPart.Cube(-2, 0, -2, 4, 7, 4)));
        ModelPart body = new ModelPart(List.of(new ModelPart.Cube(-5, -4, -8, 10, 8, 16)), legsAndHead);
        body.m_104227_(0, 13, 0);
        Run run = extractAndClassify(new StandInMobModel(Map.of("body", body)), "minecraft:pig");

        assertEquals(6, run.graph.nodesByPath().size());
        assertEquals(5, run.graph.nodesByPath().get("root/body").descendantCount());
        // Model y 17..24 (Y down) is -24..-17 in the graph, where Y points up.
        RigBounds leg = run.graph.nodesByPath().get("root/body/leg_front_l").worldBounds();
        assertEquals(-24.0F, leg.minY, 1.0e-4F);
        assertEquals(-17.0F, leg.maxY, 1.0e-4F);
        // The head pivot lands at model (0, 12, -8). Turned, its local z -8..0 becomes model y
        // -8..0 above the pivot, y 4..12, and its local y -4..4 becomes z -4..4 around it.
        RigBounds head = run.graph.nodesByPath().get("root/body/head").worldBounds();
        assertEquals(-12.0F, head.minY, 1.0e-4F);
        assertEquals(-4.0F, head.maxY, 1.0e-4F);
        assertEquals(-12.0F, head.minZ, 1.0e-4F);
        assertEquals(-4.0F, head.maxZ, 1.0e-4F);
    }

    @Test
    void graphWithoutGeometryYieldsNoBodyAndNoSlots() {
        // Cube-less nodes pass validation through their children but carry no bounds to score.
        Run run = classify(node("root", "", 0, 0, 0, 0, List.of(),
                node("root/group", "root", 0, 4, 0, 0, List.of())));

        assertEquals(2, run.graph.nodesByPath().size());
        assertTrue(run.graph.globalBounds().isValid());
        assertNull(new BodyHubResolver().resolve(run.graph).body());
        assertTrue(run.result.assignments().isEmpty());
        assertNull(run.slot("root"));
    }

    @Test
    void integrationBodyHintOutweighsSizeAndHeadsAreNeverTheBody() {
        Map<String, ExtractionContext.ExtractedNode> nodes = new LinkedHashMap<>(FrameworkExtractionMapper.toExtractedNodeMap(
                new ExtractedPartGraph("test", "test", List.of(
                        leaf("big_head", "", 0, 0, 0, 0, -8, -8, -8, 16, 16, 16),
                        leaf("core", "", 0, 14, 0, 0, -2, 0, -2, 4, 4, 4),
                        leaf("shell", "", 0, 8, 0, 0, -6, 0, -6, 12, 6, 12))),
                null, null));

        CanonicalFeatureGraphBuilder.CanonicalFeatureGraph graph = new CanonicalFeatureGraphBuilder().build(nodes, Map.of());
        BodyHubResolver.Result unhinted = new BodyHubResolver().resolve(graph);
        assertSame(graph.nodesByPath().get("shell"), unhinted.body());

        // What IntegrationExtractionPipeline writes for a body path hint.
        nodes.get("core").part().addFeatureFlag("integration_override_body_hint");
        graph = new CanonicalFeatureGraphBuilder().build(nodes, Map.of());
        BodyHubResolver.Result hinted = new BodyHubResolver().resolve(graph);
        assertSame(graph.nodesByPath().get("core"), hinted.body());
        assertTrue(hinted.score() >= 0.0F && hinted.score() <= 1.0F);
    }

    @Test
    void nonFiniteTransformIsKeptSoTheValidatorRejectsTheGraph() {
        ExtractedPartNode broken = new ExtractedPartNode("body", "", "body", "body", -1, false, false, false,
                new PartTransform(Float.NaN, 0, 0, 0, 0, 0, 1, 1, 1), box(0, 0, 0, 1, 1, 1), List.of());

        assertFalse(UnifiedGraphValidator.validate(new ExtractedPartGraph("test", "test", List.of(broken))).valid());
    }

    /**
     * The backend ModelExtractor routes a ModelPart model to, then the steps that follow it.
     */
    private static Run extractAndClassify(EntityModel<?> model, String entityType) {
        ExtractedPartGraph extracted = new ModelPartFrameworkBackend()
                .extractGraph(new ExtractionBackendRequest(model, entityType))
                .orElseThrow();
        return classify(extracted);
    }

    private static Run classify(ExtractedPartNode... roots) {
        return classify(new ExtractedPartGraph("test", "test", List.of(roots)));
    }

    private static Run classify(ExtractedPartGraph extracted) {
        assertTrue(UnifiedGraphValidator.validate(extracted).valid());
        Map<String, ExtractionContext.ExtractedNode> nodes =
                new LinkedHashMap<>(FrameworkExtractionMapper.toExtractedNodeMap(extracted, null, null));
        Map<String, Float> tracking = HeadTrackingScoreResolver.resolve(nodes);
        CanonicalFeatureGraphBuilder.CanonicalFeatureGraph graph = new CanonicalFeatureGraphBuilder().build(nodes, tracking);
        return new Run(graph, new CanonicalSlotResolver().resolveAndApply(graph));
    }

    private static ModelPart part(float px, float py, float pz, float rotX, ModelPart.Cube cube) {
        ModelPart part = new ModelPart(List.of(cube), Map.of());
        part.m_104227_(px, py, pz);
        part.m_171327_(rotX, 0, 0);
        return part;
    }

    private static ExtractedPartNode leaf(String path, String parent, float px, float py, float pz, float rotX,
                                          float x, float y, float z, float sx, float sy, float sz) {
        return node(path, parent, px, py, pz, rotX, box(x, y, z, sx, sy, sz));
    }

    private static ExtractedPartNode node(String path, String parent, float px, float py, float pz, float rotX,
                                          List<ExtractedPartCube> cubes, ExtractedPartNode... children) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        return new ExtractedPartNode(path, parent, name, name, -1, false, false, false,
                new PartTransform(px, py, pz, rotX, 0, 0, 1, 1, 1), cubes, List.of(children));
    }

    private static List<ExtractedPartCube> box(float x, float y, float z, float sx, float sy, float sz) {
        return List.of(new ExtractedPartCube(x, y, z, sx, sy, sz, 0, 0, null));
    }

    /**
     * A mob model the way vanilla hierarchical models are built: every part hangs below one
     * model root.
     */
    private static final class StandInMobModel extends HierarchicalModel<Entity> {
        private final ModelPart root;

        StandInMobModel(Map<String, ModelPart> parts) {
            this.root = new ModelPart(List.of(), parts);
        }

        @Override
        public ModelPart m_142109_() {
            return root;
        }
    }

    private record Run(CanonicalFeatureGraphBuilder.CanonicalFeatureGraph graph, CanonicalSlotResolver.Result result) {
        String slot(String path) {
            ChimerifyPart part = graph.nodesByPath().get(path).part();
            return part.getCanonicalSlot() == null ? null : part.getCanonicalSlot().name() + "#" + part.getCanonicalIndex();
        }

        CanonicalFeatureGraphBuilder.NodeFeatures node(String originalName) {
            return graph.nodesByPath().values().stream()
                    .filter(node -> node.originalName().equals(originalName))
                    .findFirst().orElseThrow();
        }

        /** The original names of the parts given slot. */
        Set<String> parts(CanonicalPartSlot slot) {
            return graph.nodesByPath().values().stream()
                    .filter(node -> node.part().getCanonicalSlot() == slot)
                    .map(CanonicalFeatureGraphBuilder.NodeFeatures::originalName)
                    .collect(Collectors.toSet());
        }

        /** The symmetric pairs by original names, lower name first, without scores. */
        Set<String> pairs() {
            return result.report().getSymmetricPairs().stream()
                    .map(pair -> pair.substring(0, pair.lastIndexOf(':')).split("<->"))
                    .map(paths -> Stream.of(paths).map(path -> graph.nodesByPath().get(path).originalName())
                            .sorted().collect(Collectors.joining("<->")))
                    .collect(Collectors.toSet());
        }
    }
}
