/*
 * Turns a player's stored Chimera data into a ChimeraRuntime. fromPlayer reads the capability,
 * fromData extracts the head index and the active parts, and fromCache resolves the root, the
 * anchors and the state. fromCache then derives the body metrics, and from them the camera
 * profile.
 */
package net.beldavel.chimerify.core.common.chimera.runtime;

import java.util.Map;
import java.util.UUID;

import net.beldavel.chimerify.core.chimera.resolve.ChimeraPartResolvers;
import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.beldavel.chimerify.core.player.capability.ChimerifyData;
import net.beldavel.chimerify.core.player.capability.ChimerifyProvider;
import net.minecraft.world.entity.player.Player;

/**
 * Builds derived runtime geometry for the active Chimera assembly.
 */
public class ChimeraRuntimeBuilder {
    /**
     * Builds runtime data for a player.
     */
    public static ChimeraRuntime fromPlayer(Player player) {
        // A player without the capability gets an uninitialized runtime keyed by
        // player.m_20148_(), the same value that fromData passes as the owner.
        return player.getCapability(ChimerifyProvider.CHIMERA_DATA)
                .map(data -> fromData(player, data))
                .orElseGet(() -> ChimeraRuntime.uninitialized(player.m_20148_()));
    }

    /**
     * Builds runtime data from capability data.
     */
    public static ChimeraRuntime fromData(Player player, ChimerifyData data) {
        return fromCache(
                player.m_20148_(),
                data.getSelectedHeadIndex(),
                data.getActiveChimera()
        );
    }

    /**
     * Builds runtime data from a selected head index and an active part cache.
     */
    public static ChimeraRuntime fromCache(
            UUID uuid,
            int selectedHeadIndex,
            Map<String, ChimerifyPart> activeParts
    ) {
        ChimerifyPart assemblyRoot = ChimeraPartResolvers.resolveRootBody(activeParts);

        ChimeraRuntime.State state;
        // Emptiness is checked before the root, so a missing or empty map is UNINITIALIZED even
        // though its root is also null.
        if (activeParts == null || activeParts.isEmpty()) {
            state = ChimeraRuntime.State.UNINITIALIZED;
        } else if (assemblyRoot == null) {
            state = ChimeraRuntime.State.BROKEN;
        } else {
            state = ChimeraRuntime.State.VALID;
        }

        // The render root is always the same part as the assembly root.
        ChimerifyPart renderRoot = assemblyRoot;
        ChimerifyPart cameraAnchor = ChimeraPartResolvers.resolveCameraAnchor(
                assemblyRoot,
                selectedHeadIndex,
                renderRoot
        );
        ChimerifyPart movementAnchor = ChimeraPartResolvers.resolveMovementAnchor(activeParts, assemblyRoot);

        if (assemblyRoot == null && state != ChimeraRuntime.State.UNINITIALIZED) {
            // Broken configurations: callers must use fallback behavior.
        }

        // build returns empty() when the parts or the root are missing, so UNINITIALIZED and
        // BROKEN runtimes get the default player-sized metrics.
        ChimeraBodyMetrics bodyMetrics = ChimeraBodyMetricsBuilder.build(activeParts, assemblyRoot, cameraAnchor);
        // The camera profile copies the clamped eye height and the camera offset from the metrics,
        // so the two views of the camera agree.
        CameraProfile cameraProfile = new CameraProfile(bodyMetrics.eyeHeight(), bodyMetrics.cameraOffset());

        return new ChimeraRuntime(
                uuid,
                selectedHeadIndex,
                activeParts,
                cameraProfile,
                state,
                assemblyRoot,
                renderRoot,
                cameraAnchor,
                movementAnchor,
                bodyMetrics,
                bodyMetrics.hitVolumes()
        );
    }
}
