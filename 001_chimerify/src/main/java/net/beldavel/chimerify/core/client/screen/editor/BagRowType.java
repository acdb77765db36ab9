/*
 * Tells entity header rows apart from part group rows in the bag list.
 */
package net.beldavel.chimerify.core.client.screen.editor;

enum BagRowType {
  ENTITY_HEADER,
  PART_GROUP
}
