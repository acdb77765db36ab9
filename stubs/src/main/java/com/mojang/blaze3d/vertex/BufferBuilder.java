// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

/**
 * Headless buffer: begin() remembers the mode and format, vertices are dropped (all
 * VertexConsumer defaults return this).
 */
public class BufferBuilder implements VertexConsumer {
    private VertexFormat.Mode mode;
    private VertexFormat format;
    private boolean building;

    public BufferBuilder(int capacity) {
    }

    /** begin. */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
        this.building = true;
    }

    /** building. */
    public boolean m_85732_() {
        return building;
    }

    @Override
    public VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) {
        return this;
    }

    /** Called by Tesselator.end: the batch is dropped. */
    void endStandIn() {
        building = false;
    }
}
