/*
 * Groups a candidate plug socket with its base rotation, base pivot and a score.
 */
package net.beldavel.chimerify.core.client.screen.editor;

import net.beldavel.chimerify.core.data.ChimerifyPart;

class AttachmentPlacement {
  ChimerifyPart.Socket plug;
  float baseRotX;
  float baseRotY;
  float baseRotZ;
  float basePivotX;
  float basePivotY;
  float basePivotZ;
  float score;
}
