/*
 * Immutable snapshot of one player's resolved Chimera: the active part map, chosen head index,
 * resolved roots and anchors, derived body metrics, camera profile and hit volumes. A State tells
 * callers whether to render it or fall back. The constructor replaces a null map, camera profile,
 * metrics or hit-volume list with an empty or default value, so those getters never return null;
 * the state and the part references are stored as given. uninitialized builds the placeholder used
 * when no Chimera data exists.
 */
package net.beldavel.chimerify.core.common.chimera.runtime;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.beldavel.chimerify.core.data.ChimerifyPart;

public class ChimeraRuntime {
    private final UUID owner;
    private final Map<String, ChimerifyPart> activeParts;
    private final CameraProfile cameraProfile;
    private final int selectedHeadIndex;
    /**
     * Not null-checked; a null state makes isInitialized true and canRender false.
     */
    private final State state;
    private final ChimerifyPart assemblyRoot;
    private final ChimerifyPart renderRoot;
    private final ChimerifyPart cameraAnchor;
    private final ChimerifyPart movementAnchor;
    private final ChimeraBodyMetrics bodyMetrics;
    private final List<ChimeraHitVolume> hitVolumes;

    /**
     * ChimeraRuntimeBuilder assigns these in order: UNINITIALIZED when there are no active parts,
     * BROKEN when parts exist but no root was resolved, and VALID when a root exists.
     */
    public enum State {
        UNINITIALIZED,
        BROKEN,
        VALID
    }

    /**
     * Convenience form that passes an empty hit-volume list.
     */
    public ChimeraRuntime(
            UUID owner,
            int selectedHeadIndex,
            Map<String, ChimerifyPart> activeParts,
            CameraProfile cameraProfile,
            State state,
            ChimerifyPart assemblyRoot,
            ChimerifyPart renderRoot,
            ChimerifyPart cameraAnchor,
            ChimerifyPart movementAnchor,
            ChimeraBodyMetrics bodyMetrics
    ) {
        this(owner, selectedHeadIndex, activeParts, cameraProfile, state, assemblyRoot, renderRoot, cameraAnchor, movementAnchor, bodyMetrics, Collections.emptyList());
    }

    public ChimeraRuntime(
            UUID owner,
            int selectedHeadIndex,
            Map<String, ChimerifyPart> activeParts,
            CameraProfile cameraProfile,
            State state,
            ChimerifyPart assemblyRoot,
            ChimerifyPart renderRoot,
            ChimerifyPart cameraAnchor,
            ChimerifyPart movementAnchor,
            ChimeraBodyMetrics bodyMetrics,
            List<ChimeraHitVolume> hitVolumes
    ) {
        this.owner = owner;
        this.selectedHeadIndex = selectedHeadIndex;
        // Collections.unmodifiableMap wraps the map rather than copying it, so changes the caller
        // later makes to its map are still visible through getActiveParts.
        this.activeParts = activeParts != null
                ? Collections.unmodifiableMap(activeParts)
                : Collections.emptyMap();
        this.cameraProfile = cameraProfile != null
                ? cameraProfile
                : CameraProfile.vanilla();
        this.state = state;
        this.assemblyRoot = assemblyRoot;
        this.renderRoot = renderRoot;
        this.cameraAnchor = cameraAnchor;
        this.movementAnchor = movementAnchor;
        this.bodyMetrics = bodyMetrics != null ? bodyMetrics : ChimeraBodyMetrics.empty();
        this.hitVolumes = hitVolumes != null ? Collections.unmodifiableList(hitVolumes) : Collections.emptyList();
    }

    public UUID getOwner() {
        return owner;
    }

    public Map<String, ChimerifyPart> getActiveParts() {
        return activeParts;
    }

    public CameraProfile getCameraProfile() {
        return cameraProfile;
    }

    public int getSelectedHeadIndex() {
        return selectedHeadIndex;
    }

    public State getState() {
        return state;
    }

    /**
     * True for BROKEN as well as for VALID.
     */
    public boolean isInitialized() {
        return state != State.UNINITIALIZED;
    }

    public boolean canRender() {
        return state == State.VALID;
    }

    public boolean hasCameraAnchor() {
        return cameraAnchor != null;
    }

    public boolean hasMovementAnchor() {
        return movementAnchor != null;
    }

    /**
     * True for any state other than VALID, and also for VALID when the root is null.
     */
    public boolean requiresFallback() {
        return state == State.BROKEN
                || state == State.UNINITIALIZED
                || assemblyRoot == null;
    }

    public ChimerifyPart getAssemblyRoot() {
        return assemblyRoot;
    }

    public ChimerifyPart getRenderRoot() {
        return renderRoot;
    }

    public ChimerifyPart getCameraAnchor() {
        return cameraAnchor;
    }

    public ChimerifyPart getMovementAnchor() {
        return movementAnchor;
    }

    public ChimeraBodyMetrics getBodyMetrics() {
        return bodyMetrics;
    }

    public List<ChimeraHitVolume> getHitVolumes() {
        return hitVolumes;
    }

    /**
     * Returns the same part as getAssemblyRoot.
     */
    public ChimerifyPart getRootBody() {
        return assemblyRoot;
    }

    /**
     * Placeholder for a player with no Chimera: head index 0, no parts or roots, the vanilla
     * camera and empty metrics; requiresFallback is true for it.
     */
    public static ChimeraRuntime uninitialized(UUID owner) {
        return new ChimeraRuntime(
                owner,
                0,
                null,
                CameraProfile.vanilla(),
                State.UNINITIALIZED,
                null,
                null,
                null,
                null,
                ChimeraBodyMetrics.empty(),
                Collections.emptyList()
        );
    }
}
