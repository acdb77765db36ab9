/*
 * Holds mutable, chainable settings for building a rig. The two child-inclusion flags default to
 * true, and the two float thresholds start at 1.6 and 0.35. Each setter returns the same instance,
 * so calls can be chained after defaults().
 */
package net.beldavel.chimerify.core.client.rig;

public final class RigBuildOptions {
  private boolean includeStaticChildren = true;
  private boolean includeRuntimeChildren = true;
  private float minLimbAspectRatio = 1.6f;
  private float generatedSocketSizeFactor = 0.35f;

  public static RigBuildOptions defaults() {
    return new RigBuildOptions();
  }

  public boolean includeStaticChildren() {
    return includeStaticChildren;
  }

  public RigBuildOptions includeStaticChildren(boolean value) {
    this.includeStaticChildren = value;
    return this;
  }

  public boolean includeRuntimeChildren() {
    return includeRuntimeChildren;
  }

  public RigBuildOptions includeRuntimeChildren(boolean value) {
    this.includeRuntimeChildren = value;
    return this;
  }

  public float minLimbAspectRatio() {
    return minLimbAspectRatio;
  }

  public RigBuildOptions minLimbAspectRatio(float value) {
    // Values below 1 are raised to 1, so passing 0.5 stores 1.
    this.minLimbAspectRatio = Math.max(1f, value);
    return this;
  }

  public float generatedSocketSizeFactor() {
    return generatedSocketSizeFactor;
  }

  public RigBuildOptions generatedSocketSizeFactor(float value) {
    // Floored at 0.05, so passing 0 or a negative stores 0.05.
    this.generatedSocketSizeFactor = Math.max(0.05f, value);
    return this;
  }
}
