/*
 * Holds mutable editor data for one attachment target: owning and root parts, a socket id starting
 * at -1, screen position, local bounds, center and normal, scale, and a usage count checked
 * against capacity.
 */
package net.beldavel.chimerify.core.client.screen.editor;

import net.beldavel.chimerify.core.data.ChimerifyPart;

class AttachRef {
  ChimerifyPart owner;
  ChimerifyPart root;
  int socketId = -1;

  float screenX;
  float screenY;
  int capacity;
  int used;

  float localCenterX;
  float localCenterY;
  float localCenterZ;
  float normalX;
  float normalY;
  float normalZ;
  float localMinX;
  float localMinY;
  float localMinZ;
  float localMaxX;
  float localMaxY;
  float localMaxZ;
  float pixelsPerUnit;

  boolean hasCapacity() {
    return capacity > used;
  }
}
