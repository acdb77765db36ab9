/*
 * Models one row of a bag list, either an entity header or a part group, and gathers the bag
 * indices that fall under it.
 */
package net.beldavel.chimerify.core.client.screen.editor;

import java.util.ArrayList;
import java.util.List;

import net.beldavel.chimerify.core.data.ChimerifyPart;

class BagDisplayRow {
  final BagRowType type;
  final String entityPath;
  final String partLabel;
  final ChimerifyPart part;
  final List<Integer> bagIndices = new ArrayList<>();
  /**
   * Matches bagIndices.size() as long as indices are only added through addBagIndex.
   */
  int count = 0;

  BagDisplayRow(BagRowType type, String entityPath, String partLabel, ChimerifyPart part) {
    this.type = type;
    this.entityPath = entityPath;
    this.partLabel = partLabel;
    this.part = part;
  }

  static BagDisplayRow entityHeader(String entityPath) {
    return new BagDisplayRow(BagRowType.ENTITY_HEADER, entityPath, "", null);
  }

  static BagDisplayRow partGroup(String entityPath, String partLabel, ChimerifyPart part) {
    return new BagDisplayRow(BagRowType.PART_GROUP, entityPath, partLabel, part);
  }

  void addBagIndex(int index) {
    this.bagIndices.add(index);
    this.count++;
  }

  int representativeIndex() {
    // Returns the first added index, or -1 when the row has none, as for a fresh entity header.
    return bagIndices.isEmpty() ? -1 : bagIndices.get(0);
  }

  boolean containsBagIndex(int index) {
    return bagIndices.contains(index);
  }
}
