package net.beldavel.chimerify.core.client.render;

import net.minecraft.client.model.geom.ModelPart;

public final class RenderSnapshots {
    private RenderSnapshots() {
    }

    public record TransformSnapshot(
            float x,
            float y,
            float z,
            float xRot,
            float yRot,
            float zRot,
            float xs,
            float ys,
            float zs
    ) {
        /**
         * Copies all nine transform fields so restore can undo any change made to them while a
         * part is drawn.
         */
        public static TransformSnapshot capture(ModelPart part) {
            return new TransformSnapshot(
                    part.f_104200_,
                    part.f_104201_,
                    part.f_104202_,
                    part.f_104203_,
                    part.f_104204_,
                    part.f_104205_,
                    part.f_233553_,
                    part.f_233554_,
                    part.f_233555_
            );
        }

        /**
         * Writes back every captured field, so capture and restore must be called on the same
         * model part, as PartRenderCanvas does around its draw.
         */
        public void restore(ModelPart part) {
            part.f_104200_ = x;
            part.f_104201_ = y;
            part.f_104202_ = z;

            part.f_104203_ = xRot;
            part.f_104204_ = yRot;
            part.f_104205_ = zRot;

            part.f_233553_ = xs;
            part.f_233554_ = ys;
            part.f_233555_ = zs;
        }
    }
}
