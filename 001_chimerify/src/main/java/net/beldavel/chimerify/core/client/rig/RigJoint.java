/*
 * Describes one joint of a rig: its id and parent id, the source name and entity type it came
 * from, local and world pivots, a rotation triple, local and world bounds, a limb type and a
 * runtime-attachment flag. Everything except the limb type and the child list is fixed at
 * construction. Children are stored as id strings rather than object references, so a joint
 * reaches other joints only by looking their ids up elsewhere, such as in a skeleton's joint map.
 */
package net.beldavel.chimerify.core.client.rig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

public final class RigJoint {
  private final String id;
  private final String parentId;
  private final String sourceName;
  private final ResourceLocation entityType;

  private final float pivotX;
  private final float pivotY;
  private final float pivotZ;
  private final float rotX;
  private final float rotY;
  private final float rotZ;
  private final float worldPivotX;
  private final float worldPivotY;
  private final float worldPivotZ;

  private final RigBounds localBounds;
  private final RigBounds worldBounds;

  /**
   * Not final, unlike the other scalar fields, so setLimbType can reclassify the joint after it is
   * built.
   */
  private RigLimbType limbType;
  private final boolean runtimeAttachment;
  /**
   * Child ids in insertion order; duplicates are kept because addChild does not check for them.
   */
  private final List<String> children = new ArrayList<>();

  public RigJoint(
      String id,
      String parentId,
      String sourceName,
      ResourceLocation entityType,
      float pivotX,
      float pivotY,
      float pivotZ,
      float rotX,
      float rotY,
      float rotZ,
      float worldPivotX,
      float worldPivotY,
      float worldPivotZ,
      RigBounds localBounds,
      RigBounds worldBounds,
      RigLimbType limbType,
      boolean runtimeAttachment) {
    this.id = id;
    this.parentId = parentId;
    this.sourceName = sourceName;
    this.entityType = entityType;
    this.pivotX = pivotX;
    this.pivotY = pivotY;
    this.pivotZ = pivotZ;
    this.rotX = rotX;
    this.rotY = rotY;
    this.rotZ = rotZ;
    this.worldPivotX = worldPivotX;
    this.worldPivotY = worldPivotY;
    this.worldPivotZ = worldPivotZ;
    this.localBounds = localBounds;
    this.worldBounds = worldBounds;
    this.limbType = limbType;
    this.runtimeAttachment = runtimeAttachment;
  }

  public String id() {
    return id;
  }

  public String parentId() {
    return parentId;
  }

  public String sourceName() {
    return sourceName;
  }

  public ResourceLocation entityType() {
    return entityType;
  }

  public float pivotX() {
    return pivotX;
  }

  public float pivotY() {
    return pivotY;
  }

  public float pivotZ() {
    return pivotZ;
  }

  public float rotX() {
    return rotX;
  }

  public float rotY() {
    return rotY;
  }

  public float rotZ() {
    return rotZ;
  }

  public float worldPivotX() {
    return worldPivotX;
  }

  public float worldPivotY() {
    return worldPivotY;
  }

  public float worldPivotZ() {
    return worldPivotZ;
  }

  public RigBounds localBounds() {
    return localBounds;
  }

  public RigBounds worldBounds() {
    return worldBounds;
  }

  public RigLimbType limbType() {
    return limbType;
  }

  public void setLimbType(RigLimbType limbType) {
    this.limbType = limbType;
  }

  public boolean runtimeAttachment() {
    return runtimeAttachment;
  }

  /**
   * Returns a read-only view, so callers see later addChild calls but cannot change the list
   * through it.
   */
  public List<String> children() {
    return Collections.unmodifiableList(children);
  }

  public void addChild(String childId) {
    // Null and empty ids are silently dropped, so the list only ever holds non-empty strings.
    if (childId == null || childId.isEmpty()) return;
    children.add(childId);
  }
}
