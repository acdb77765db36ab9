/*
 * Collects a rig's joints keyed by id in insertion order, plus a list of attachment points, under
 * a root id fixed at construction.
 */
package net.beldavel.chimerify.core.client.rig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RigSkeleton {
  private final String rootId;
  /**
   * Adding a joint whose id already exists replaces the earlier joint but keeps its original
   * position in the order.
   */
  private final Map<String, RigJoint> joints = new LinkedHashMap<>();
  private final List<RigAttachmentPoint> attachmentPoints = new ArrayList<>();

  public RigSkeleton(String rootId) {
    this.rootId = rootId;
  }

  public String rootId() {
    return rootId;
  }

  public Map<String, RigJoint> joints() {
    return Collections.unmodifiableMap(joints);
  }

  public List<RigAttachmentPoint> attachmentPoints() {
    return Collections.unmodifiableList(attachmentPoints);
  }

  /**
   * Returns null for an unknown id.
   */
  public RigJoint getJoint(String id) {
    return joints.get(id);
  }

  public void addJoint(RigJoint joint) {
    if (joint == null) return;
    joints.put(joint.id(), joint);
  }

  public void addAttachmentPoint(RigAttachmentPoint point) {
    if (point == null) return;
    attachmentPoints.add(point);
  }
}
