package net.beldavel.chimerify.core.client.screen.editor;

/**
 * One attach socket of a part in the part's local space: its point, its normal and its index in
 * part.sockets. The index counts every socket, plugs included, so it can be used to look the
 * socket up again even though plugs never become anchors.
 */
class AttachAnchor {
    final float x;
    final float y;
    final float z;
    final float nx;
    final float ny;
    final float nz;
    final int socketId;

    AttachAnchor(float x, float y, float z, float nx, float ny, float nz, int socketId) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.nx = nx;
        this.ny = ny;
        this.nz = nz;
        this.socketId = socketId;
    }
}
