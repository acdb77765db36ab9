// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource f_110094_ = new MultiBufferSource.BufferSource(new BufferBuilder(256));

    /** bufferSource. */
    public MultiBufferSource.BufferSource m_110104_() {
        return f_110094_;
    }
}
