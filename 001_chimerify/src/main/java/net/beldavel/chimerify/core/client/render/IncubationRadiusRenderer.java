/*
 * While f_91074_ has an incubating entry, draws a red box around its anchor block after
 * translucent blocks each frame. The box is centred on the anchor block and reaches anchorRadius
 * blocks each way. Its faces pulse in opacity on a fixed time cycle and are depth-tested, while
 * its twelve edges are drawn with depth testing off so they show through terrain. Blend, cull and
 * depth state are reset before returning.
 */
package net.beldavel.chimerify.core.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.beldavel.chimerify.core.data.IncubatingEntry;
import net.beldavel.chimerify.core.player.capability.ChimerifyData;
import net.beldavel.chimerify.core.player.capability.ChimerifyProvider;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "chimerify_core", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class IncubationRadiusRenderer {

    /**
     * Colour shared by faces and edges: full red with a little green and blue.
     */
    private static final float CUBE_R = 1.0F;
    private static final float CUBE_G = 0.22F;
    private static final float CUBE_B = 0.22F;
    /**
     * Face opacity moves between these bounds with the pulse, while edges keep the fixed, much
     * stronger EDGE_ALPHA.
     */
    private static final float FACE_ALPHA_MIN = 0.055F;
    private static final float FACE_ALPHA_MAX = 0.090F;
    private static final float EDGE_ALPHA = 0.62F;

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        // Nothing is drawn if the capability is absent or nothing is incubating.
        mc.f_91074_.getCapability(ChimerifyProvider.CHIMERA_DATA).ifPresent(data -> {
            IncubatingEntry inc = ((ChimerifyData) data).getIncubatingSlot();
            if (inc == null) return;

            PoseStack poseStack = event.getPoseStack();
            Camera camera = event.getCamera();
            Vec3 camPos = camera.m_90583_();

            // Adding 0.5 moves from the block corner to its centre.
            double centerX = (double) inc.anchorPos.m_123341_() + 0.5D;
            double centerY = (double) inc.anchorPos.m_123342_() + 0.5D;
            double centerZ = (double) inc.anchorPos.m_123343_() + 0.5D;
            // Radius is floored at 0.5 so the box always covers at least the anchor block.
            // Example: anchor x 10 with radius 3 gives minX 7.5 and maxX 13.5, while radius 0.2
            // becomes 0.5, giving 10 to 11.
            double radius = Math.max(0.5D, inc.anchorRadius);

            // pulseT runs from 0 to just under 1 over each 1600 ms, and the sine maps it into
            // pulse from 0 to 1. Example: 400 ms into the cycle gives pulseT 0.25, pulse 1 and
            // faceAlpha 0.090, while 1200 ms gives pulse 0 and faceAlpha 0.055.
            float pulseT = (float) ((System.currentTimeMillis() % 1600L) / 1600.0D);
            float pulse = 0.5F + 0.5F * (float) Math.sin(pulseT * Math.PI * 2.0D);
            float faceAlpha = FACE_ALPHA_MIN + (FACE_ALPHA_MAX - FACE_ALPHA_MIN) * pulse;

            double minX = centerX - radius;
            double minY = centerY - radius;
            double minZ = centerZ - radius;
            double maxX = centerX + radius;
            double maxY = centerY + radius;
            double maxZ = centerZ + radius;

            poseStack.m_85836_();
            // Vertices are given in world coordinates, so the stack is shifted by minus the camera
            // position to make them camera-relative.
            poseStack.m_85837_(-camPos.f_82479_, -camPos.f_82480_, -camPos.f_82481_);

            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // Culling is off so faces stay visible from inside the box. Blending gives the
            // translucency.
            RenderSystem.disableCull();
            RenderSystem.setShader(GameRenderer::m_172811_);

            Tesselator tesselator = Tesselator.m_85913_();
            BufferBuilder buffer = tesselator.m_85915_();
            // Matrix is taken once, after the camera shift, and used for every vertex of both
            // draws.
            Matrix4f matrix = poseStack.m_85850_().m_252922_();

            // Depth-tested translucent cube faces.
            RenderSystem.enableDepthTest();
            // Faces are drawn first with depth testing on, so terrain hides them.
            drawCubeFaces(buffer, tesselator, matrix, minX, minY, minZ, maxX, maxY, maxZ, faceAlpha);

            // Cube outline visible through terrain.
            RenderSystem.disableDepthTest();
            drawCubeEdges(buffer, tesselator, matrix, minX, minY, minZ, maxX, maxY, maxZ, EDGE_ALPHA);
            // Depth testing comes back right after the edges, then cull and blend are reset,
            // leaving depth and cull on and blend off.
            RenderSystem.enableDepthTest();

            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            poseStack.m_85849_();
        });
    }

    /**
     * Begins a QUADS batch, adds six faces of four vertices each, and closes it with m_85914_.
     * That close must happen before drawCubeEdges begins again on the same buffer.
     */
    private static void drawCubeFaces(BufferBuilder buffer,
                                      Tesselator tesselator,
                                      Matrix4f matrix,
                                      double minX,
                                      double minY,
                                      double minZ,
                                      double maxX,
                                      double maxY,
                                      double maxZ,
                                      float alpha) {
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

        // Bottom / Top
        putQuad(buffer, matrix, minX, minY, minZ, maxX, minY, minZ, maxX, minY, maxZ, minX, minY, maxZ, alpha);
        putQuad(buffer, matrix, minX, maxY, minZ, minX, maxY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ, alpha);

        // Front / Back
        putQuad(buffer, matrix, minX, minY, minZ, minX, maxY, minZ, maxX, maxY, minZ, maxX, minY, minZ, alpha);
        putQuad(buffer, matrix, minX, minY, maxZ, maxX, minY, maxZ, maxX, maxY, maxZ, minX, maxY, maxZ, alpha);

        // Left / Right
        putQuad(buffer, matrix, minX, minY, minZ, minX, minY, maxZ, minX, maxY, maxZ, minX, maxY, minZ, alpha);
        putQuad(buffer, matrix, maxX, minY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ, maxX, minY, maxZ, alpha);

        tesselator.m_85914_();
    }

    /**
     * DEBUG_LINES takes vertices in pairs, so the twelve putLine calls give 24 vertices forming
     * twelve separate segments: four bottom, four top and four vertical.
     */
    private static void drawCubeEdges(BufferBuilder buffer,
                                      Tesselator tesselator,
                                      Matrix4f matrix,
                                      double minX,
                                      double minY,
                                      double minZ,
                                      double maxX,
                                      double maxY,
                                      double maxZ,
                                      float alpha) {
        buffer.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);

        // Bottom edges
        putLine(buffer, matrix, minX, minY, minZ, maxX, minY, minZ, alpha);
        putLine(buffer, matrix, maxX, minY, minZ, maxX, minY, maxZ, alpha);
        putLine(buffer, matrix, maxX, minY, maxZ, minX, minY, maxZ, alpha);
        putLine(buffer, matrix, minX, minY, maxZ, minX, minY, minZ, alpha);

        // Top edges
        putLine(buffer, matrix, minX, maxY, minZ, maxX, maxY, minZ, alpha);
        putLine(buffer, matrix, maxX, maxY, minZ, maxX, maxY, maxZ, alpha);
        putLine(buffer, matrix, maxX, maxY, maxZ, minX, maxY, maxZ, alpha);
        putLine(buffer, matrix, minX, maxY, maxZ, minX, maxY, minZ, alpha);

        // Vertical edges
        putLine(buffer, matrix, minX, minY, minZ, minX, maxY, minZ, alpha);
        putLine(buffer, matrix, maxX, minY, minZ, maxX, maxY, minZ, alpha);
        putLine(buffer, matrix, maxX, minY, maxZ, maxX, maxY, maxZ, alpha);
        putLine(buffer, matrix, minX, minY, maxZ, minX, maxY, maxZ, alpha);

        tesselator.m_85914_();
    }

    /**
     * Writes four vertices in the given order with the fixed colour. Since culling is off, winding
     * direction does not decide visibility.
     */
    private static void putQuad(BufferBuilder buffer,
                                Matrix4f matrix,
                                double x1,
                                double y1,
                                double z1,
                                double x2,
                                double y2,
                                double z2,
                                double x3,
                                double y3,
                                double z3,
                                double x4,
                                double y4,
                                double z4,
                                float alpha) {
        buffer.m_252986_(matrix, (float) x1, (float) y1, (float) z1).m_85950_(CUBE_R, CUBE_G, CUBE_B, alpha).m_5752_();
        buffer.m_252986_(matrix, (float) x2, (float) y2, (float) z2).m_85950_(CUBE_R, CUBE_G, CUBE_B, alpha).m_5752_();
        buffer.m_252986_(matrix, (float) x3, (float) y3, (float) z3).m_85950_(CUBE_R, CUBE_G, CUBE_B, alpha).m_5752_();
        buffer.m_252986_(matrix, (float) x4, (float) y4, (float) z4).m_85950_(CUBE_R, CUBE_G, CUBE_B, alpha).m_5752_();
    }

    /**
     * Writes the two endpoints of one segment, casting the double coordinates to float.
     */
    private static void putLine(BufferBuilder buffer,
                                Matrix4f matrix,
                                double x1,
                                double y1,
                                double z1,
                                double x2,
                                double y2,
                                double z2,
                                float alpha) {
        buffer.m_252986_(matrix, (float) x1, (float) y1, (float) z1).m_85950_(CUBE_R, CUBE_G, CUBE_B, alpha).m_5752_();
        buffer.m_252986_(matrix, (float) x2, (float) y2, (float) z2).m_85950_(CUBE_R, CUBE_G, CUBE_B, alpha).m_5752_();
    }
}
