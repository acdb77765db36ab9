/*
 * Holds one entity's part-group rows keyed by label; the case-insensitive map treats "Arm" and
 * "arm" as one key.
 */
package net.beldavel.chimerify.core.client.screen.editor;

import java.util.TreeMap;

class BagEntityGroup {
  final String entityPath;
  final TreeMap<String, BagDisplayRow> partGroups =
      new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

  BagEntityGroup(String entityPath) {
    this.entityPath = entityPath;
  }
}
