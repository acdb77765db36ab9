/*
 * Lists the nine categories a rig joint's limb type can take.
 */
package net.beldavel.chimerify.core.client.rig;

public enum RigLimbType {
  CORE,
  BODY,
  HEAD,
  ARM,
  LEG,
  WING,
  TAIL,
  LIMB,
  UNKNOWN
}
