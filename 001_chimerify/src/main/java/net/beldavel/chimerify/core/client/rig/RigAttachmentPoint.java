package net.beldavel.chimerify.core.client.rig;

/**
 * A point on a rig joint where something can attach. The local point is in the joint's own
 * space, the world point and the unit normal are that point and its outward direction after the
 * joint's world transform. generated is true for the face-centre points the rig library makes
 * from a joint's bounds, as opposed to points taken from a part's own sockets.
 */
public record RigAttachmentPoint(
    String jointId,
    float localX,
    float localY,
    float localZ,
    float worldX,
    float worldY,
    float worldZ,
    float normalX,
    float normalY,
    float normalZ,
    float size,
    boolean generated
) {
}
