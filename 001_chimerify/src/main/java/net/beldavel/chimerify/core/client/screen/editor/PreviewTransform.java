/*
 * Immutable holder for a scale and a three-axis centre, all fixed by the constructor.
 */
package net.beldavel.chimerify.core.client.screen.editor;

class PreviewTransform {
    final float scale;
    final float centerX;
    final float centerY;
    final float centerZ;

    PreviewTransform(float scale, float centerX, float centerY, float centerZ) {
        this.scale = scale;
        this.centerX = centerX;
        this.centerY = centerY;
        this.centerZ = centerZ;
    }
}
