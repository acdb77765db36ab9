// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraftforge.eventbus.api.Event;

/** Posted at fixed points of drawing the world, each one a Stage. */
public class RenderLevelStageEvent extends Event {
    private final RenderLevelStageEvent.Stage stage;
    private final PoseStack poseStack;
    private final Camera camera;

    public RenderLevelStageEvent(RenderLevelStageEvent.Stage stage, PoseStack poseStack, Camera camera) {
        this.stage = stage;
        this.poseStack = poseStack;
        this.camera = camera;
    }

    public RenderLevelStageEvent.Stage getStage() { return stage; }

    public PoseStack getPoseStack() { return poseStack; }

    public Camera getCamera() { return camera; }

    /** A drawing stage; compared by identity. */
    public static class Stage {
        public static final RenderLevelStageEvent.Stage AFTER_SKY = new Stage("after_sky");
        public static final RenderLevelStageEvent.Stage AFTER_ENTITIES = new Stage("after_entities");
        public static final RenderLevelStageEvent.Stage AFTER_TRANSLUCENT_BLOCKS = new Stage("after_translucent_blocks");

        private final String name;

        private Stage(String name) {
            this.name = name;
        }

        @Override
        public String toString() { return name; }
    }
}
