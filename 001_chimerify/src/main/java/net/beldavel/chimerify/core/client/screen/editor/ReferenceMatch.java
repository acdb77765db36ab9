/*
 * Mutable holder for a squared distance, a normal error and a score.
 */
package net.beldavel.chimerify.core.client.screen.editor;

class ReferenceMatch {
    float distanceSq;
    float normalError;
    float score;
}
