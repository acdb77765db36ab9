/*
 * Pairs a child part with a ChimerifyPart.Socket and an euler float array.
 */
package net.beldavel.chimerify.core.client.screen.editor;

import net.beldavel.chimerify.core.data.ChimerifyPart;

class SocketReference {
    ChimerifyPart child;
    ChimerifyPart.Socket plug;
    float[] euler;
}
