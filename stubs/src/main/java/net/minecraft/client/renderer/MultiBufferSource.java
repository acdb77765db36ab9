// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

/** Gives a vertex sink per render type. */
public interface MultiBufferSource {
    /** getBuffer. */
    VertexConsumer m_6299_(RenderType renderType);

    /** immediate. */
    static MultiBufferSource.BufferSource m_109898_(BufferBuilder builder) {
        return new MultiBufferSource.BufferSource(builder);
    }

    /** Headless buffer source: one shared inert builder for every type; endBatch drops nothing. */
    class BufferSource implements MultiBufferSource {
        protected final BufferBuilder f_109904_;

        public BufferSource(BufferBuilder builder) {
            this.f_109904_ = builder;
        }

        @Override
        public VertexConsumer m_6299_(RenderType renderType) {
            return f_109904_;
        }

        /** endBatch. */
        public void m_109911_() {
        }

        /** endBatch(RenderType). */
        public void m_109912_(RenderType renderType) {
        }
    }
}
