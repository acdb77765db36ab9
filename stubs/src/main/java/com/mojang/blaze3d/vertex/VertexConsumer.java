// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Vertex sink. Headless stand-in: every method is a default that accepts and drops the data and
 * returns this, so chained calls never meet a null.
 */
public interface VertexConsumer {
    /** vertex(x, y, z). */
    default VertexConsumer m_5483_(double x, double y, double z) { return this; }
    /** vertex(Matrix4f, x, y, z). */
    default VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) { return this; }
    /** color(int r, g, b, a). */
    default VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }
    /** color(float r, g, b, a). */
    default VertexConsumer m_85950_(float r, float g, float b, float a) { return this; }
    /** uv. */
    default VertexConsumer m_7421_(float u, float v) { return this; }
    /** overlayCoords(packed). */
    default VertexConsumer m_86008_(int overlay) { return this; }
    /** uv2(packed light). */
    default VertexConsumer m_85969_(int light) { return this; }
    /** normal(x, y, z). */
    default VertexConsumer m_5601_(float x, float y, float z) { return this; }
    /** normal(Matrix3f, x, y, z). */
    default VertexConsumer m_252939_(Matrix3f normal, float x, float y, float z) { return this; }
    /** endVertex. */
    default void m_5752_() { }
}
