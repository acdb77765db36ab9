package net.beldavel.chimerify.core.client.screen.editor;

import net.beldavel.chimerify.core.client.rig.RigBounds;

/**
 * The editor's name for the shared growing box. All behaviour, including includeBounds, lives in
 * RigBounds; this subclass only keeps the editor's type name, so a new Bounds3f() starts empty
 * and isValid() stays false until something is included.
 */
class Bounds3f extends RigBounds {
}
