/*
 * Mutable holder for three rotation values, two error values, a flag and a score.
 */
package net.beldavel.chimerify.core.client.screen.editor;

class RotationCandidate {
    float rx;
    float ry;
    float rz;
    float rotError;
    float lookError;
    boolean isDeterministic;
    float score;
}
