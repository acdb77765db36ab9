/*
 * Checks that RuntimeRigLibrary.build places a child joint in world space through its parent's
 * pivot and its own rotation. It also checks that the child gets one generated attachment point
 * per cube face, with positions and normals turned the same way as its bounds.
 */
package net.beldavel.chimerify.core.client.rig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.beldavel.chimerify.core.data.ChimerifyPart;

import org.junit.jupiter.api.Test;

class RuntimeRigAttachmentPointTest {

    @Test
    void childJointGetsSixFaceCentresAndBoundsInWorldSpace() {
        // No pivot or turn is set on the body, so the expected numbers treat the arm's pivot (5,
        // 2, 0) as its world position.
        ChimerifyPart body = new ChimerifyPart("body", null, null);
        body.cubes.add(new ChimerifyPart.CubeDefinition(-4, 0, -2, 8, 12, 4, 0, 0));
        ChimerifyPart arm = new ChimerifyPart("arm", null, null);
        arm.basePivotX = 5;
        arm.basePivotY = 2;
        // A quarter turn about Z maps local (x, y) to (-y, x), which is the rule every expected
        // position and bound below follows.
        arm.baseRotZ = (float) (Math.PI / 2);
        arm.cubes.add(new ChimerifyPart.CubeDefinition(-1, -2, -2, 4, 12, 4, 0, 0));
        body.children.put("arm", arm);

        RigSkeleton skeleton = RuntimeRigLibrary.build(body);

        // The skeleton's list holds the body's points too, so only those under the arm's joint id
        // are kept.
        List<RigAttachmentPoint> armPoints = skeleton.attachmentPoints().stream()
                .filter(point -> point.jointId().equals("root/arm"))
                .toList();
        assertEquals(6, armPoints.size());
        assertTrue(armPoints.stream().allMatch(RigAttachmentPoint::generated));
        // The arm's top face centre (1, 10, 0), turned a quarter about Z, is (-10, 1, 0); moved to
        // the pivot (5, 2, 0) it lands at (-5, 3, 0), facing -X.
        assertTrue(armPoints.stream().anyMatch(point ->
                near(point.worldX(), -5) && near(point.worldY(), 3) && near(point.worldZ(), 0)
                        && near(point.normalX(), -1) && near(point.normalY(), 0)));

        // The whole box turns the same way: x -1..3, y -2..10 become y 1..5 and x -5..7.
        RigBounds world = skeleton.getJoint("root/arm").worldBounds();
        assertEquals(-5.0F, world.minX, 1.0e-4F);
        assertEquals(7.0F, world.maxX, 1.0e-4F);
        assertEquals(1.0F, world.minY, 1.0e-4F);
        assertEquals(5.0F, world.maxY, 1.0e-4F);
    }

    /**
     * An absolute tolerance of 1e-4 absorbs float rounding, since the cosine of a float PI/2 is
     * not exactly zero.
     */
    private static boolean near(float actual, float expected) {
        return Math.abs(actual - expected) < 1.0e-4F;
    }
}
