/*
 * Holds min and max bounds on three axes as plain mutable floats.
 */
package net.beldavel.chimerify.core.client.screen.editor;

class LocalAabb {
    float minX;
    float minY;
    float minZ;
    float maxX;
    float maxY;
    float maxZ;
}
