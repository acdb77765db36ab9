/*
 * Mutable record of one part: the part, its parent and the parent's child key, eight projected
 * points with per-point validity flags, a transform matrix, and screen bounds, centre, area and
 * depth.
 */
package net.beldavel.chimerify.core.client.screen.editor;

import net.beldavel.chimerify.core.data.ChimerifyPart;

import org.joml.Matrix4f;

class PartHitRef {
    ChimerifyPart part;
    ChimerifyPart parentPart;
    String parentChildKey;
    final float[] projectedX = new float[8];
    final float[] projectedY = new float[8];
    final float[] projectedZ = new float[8];
    final boolean[] projectedValid = new boolean[8];
    final Matrix4f partTransformPixels = new Matrix4f();
    boolean hasProjectedCube;
    float minX;
    float minY;
    float maxX;
    float maxY;
    float centerX;
    float centerY;
    float area;
    float depth;
}
