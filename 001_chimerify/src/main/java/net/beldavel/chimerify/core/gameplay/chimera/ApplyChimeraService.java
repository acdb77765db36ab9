/*
 * Rebuilds a chimera loadout requested by a client on the server out of parts the player already
 * owns, validates it, charges Biomass for the parts it adds, stages it as the pending chimera and
 * starts a timed mutation incubation. apply drives the flow; buildServerAuthoritativeLoadout and
 * the recursive rebuildPart turn placement snapshots into parts by looking each identity up in an
 * OwnedPartIndex built from absorbed and active parts, clamping any transform the client supplied.
 * Any failure while rebuilding discards the whole loadout as an empty map. All state is read from
 * and written to the player's ChimerifyData capability, and a successful apply ends with a full
 * client sync.
 */
package net.beldavel.chimerify.core.gameplay.chimera;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.beldavel.chimerify.api.chimera.CanonicalPartSlot;
import net.beldavel.chimerify.core.chimera.resolve.ChimeraPartUtils;
import net.beldavel.chimerify.core.config.ChimerifyConfig;
import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.beldavel.chimerify.core.data.IncubatingEntry;
import net.beldavel.chimerify.core.gameplay.biomass.BiomassCosts;
import net.beldavel.chimerify.core.gameplay.biomass.BiomassService;
import net.beldavel.chimerify.core.localization.ChimerifyLang;
import net.beldavel.chimerify.core.network.s2c.SyncInventoryS2CPacket;
import net.beldavel.chimerify.core.player.capability.ChimerifyData;
import net.beldavel.chimerify.core.player.capability.ChimerifyProvider;
import net.beldavel.chimerify.core.runtime.key.RuntimeAttachmentKeys;
import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Server orchestrator for applying a new Chimera loadout.
 *
 * <p>The flow is:
 * validate externally supplied structure → compute diff → reserve Biomass →
 * stage pending chimera → resolve timing → start incubation → sync client state.</p>
 */
public class ApplyChimeraService {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Roots are rebuilt at depth 0, so any snapshot nested deeper than 12 levels makes rebuildPart
     * return null and rejects the whole request.
     */
    private static final int MAX_SNAPSHOT_DEPTH = 12;
    private static final float MAX_ABS_PIVOT = 128.0f;
    /**
     * Rotation bound in radians; 12.566371 is 4π, two full turns either way.
     */
    private static final float MAX_ABS_ROT = 12.566371f;
    /**
     * Scale bounds applied per axis; a requested scale of 0 becomes 0.05.
     */
    private static final float MIN_SCALE = 0.05f;
    private static final float MAX_SCALE = 4.0f;

    public void apply(ServerPlayer player,
                      Map<String, PartPlacementSnapshot> requestedParts,
                      Map<Integer, String> requestedBindings) {
        player.getCapability(ChimerifyProvider.CHIMERA_DATA).ifPresent(data -> {
            // A running incubation blocks any new apply before anything is validated or charged.
            if (data.getIncubatingSlot() != null) {
                player.m_5661_(ChimerifyLang.tr("message.incubation.already_in_progress"), true);
                return;
            }

            // A rejected request comes back as an empty map, so resolveRootBody yields null and
            // the player sees the missing-body-root message.
            Map<String, ChimerifyPart> rebuiltParts = buildServerAuthoritativeLoadout(data, requestedParts);
            ChimerifyPart rootBody = ChimeraPartUtils.resolveRootBody(rebuiltParts);
            // Exactly one body root is required; countBodyRoots also catches two body roots
            // supplied side by side.
            if (rootBody == null || countBodyRoots(rebuiltParts) != 1) {
                player.m_5661_(ChimerifyLang.tr("message.chimera.missing_body_root"), true);
                return;
            }
            if (!ChimeraStructureValidator.validate(rootBody)) {
                player.m_5661_(ChimerifyLang.tr("message.chimera.invalid_structure"), true);
                return;
            }
            ChimeraPartStatService.assignForLoadout(rebuiltParts);
            MutationChangeSet diff = MutationDiffCalculator.calculateDiff(data.getActiveChimera(), rebuiltParts);
            // The cost depends only on parts in the diff's added set, so a loadout that only
            // removes parts costs 0.
            int mutationCost = BiomassCosts.calculateMutationCostFromLoadouts(data.getActiveChimera(), rebuiltParts);
            LOGGER.debug("[Chimerify] Mutation diff: added={}, removed={}, unchanged={}",
                    diff.getAddedCount(), diff.getRemovedCount(), diff.getUnchangedCount());
            // Checked before consume so a request with no changes is never charged.
            if (diff.isEmpty()) {
                player.m_5661_(ChimerifyLang.tr("message.chimera.no_changes"), true);
                return;
            }

            // consume returns true for a cost of 0 without touching the capability; when it fails,
            // nothing is staged and Biomass is left as it was.
            if (!BiomassService.consume(player, mutationCost)) {
                player.m_5661_(ChimerifyLang.tr("message.not_enough_biomass", mutationCost).m_130940_(ChatFormatting.RED), true);
                return;
            }

            // Only the root body is stored; its attached parts travel inside it as children under
            // the stable root key.
            Map<String, ChimerifyPart> pendingParts = new HashMap<>();
            pendingParts.put(RuntimeAttachmentKeys.resolveStableRootKey(rootBody, "body-part"), rootBody);
            data.setPendingChimera(pendingParts, sanitizeBindings(requestedBindings));

            // Timing is computed against the still-active loadout, since the new one is only
            // pending at this point.
            long incubationMs = MutationTimingCalculator.calculateIncubationMs(data.getActiveChimera(), rebuiltParts, diff);
            IncubatingEntry incEntry = new IncubatingEntry(
                    new ResourceLocation("chimerify", "mutation"),
                    "mutation",
                    new CompoundTag(),
                    player.m_20183_(),
                    incubationMs);
            // The anchor radius comes from config and is set after construction, so every mutation
            // entry carries the current value.
            incEntry.anchorRadius = ChimerifyConfig.getAnchorRadiusBlocks();
            data.setIncubatingSlot(incEntry);

            player.m_5661_(ChimerifyLang.tr("message.incubation.started_stay_close"), true);
            SyncInventoryS2CPacket.sendToPlayerLarge(player, data);
        });
    }

    /**
     * Builds a server-authoritative chimera tree from client placement snapshots.
     * Every source identity is resolved against the player's owned part pool and
     * all transform values are clamped before the loadout becomes eligible for diff,
     * Biomass consumption, or incubation.
     */
    private Map<String, ChimerifyPart> buildServerAuthoritativeLoadout(ChimerifyData data,
                                                                       Map<String, PartPlacementSnapshot> requestedParts) {
        // A LinkedHashMap keeps roots in request order; any rejection returns a fresh empty map
        // rather than a partly filled one.
        Map<String, ChimerifyPart> result = new LinkedHashMap<>();
        if (requestedParts == null || requestedParts.isEmpty() || data == null) {
            return result;
        }

        OwnedPartIndex ownedIndex = OwnedPartIndex.fromPlayerData(data);
        // Client-side map keys are ignored; each root's key is recomputed from the rebuilt part.
        for (PartPlacementSnapshot requested : requestedParts.values()) {
            if (requested == null) continue;
            ChimerifyPart rebuiltRoot = rebuildPart(requested, null, ownedIndex, 0, true);
            if (rebuiltRoot == null || !isBodyPart(rebuiltRoot)) {
                LOGGER.warn("[Chimerify] Rejecting apply: requested root is missing or not owned by player.");
                return new LinkedHashMap<>();
            }
            String rootKey = RuntimeAttachmentKeys.resolveStableRootKey(rebuiltRoot, "body-part");
            // Two requested roots resolving to the same stable key reject the entire request
            // rather than letting one overwrite the other.
            if (result.containsKey(rootKey)) {
                LOGGER.warn("[Chimerify] Rejecting apply: duplicate root key '{}'", rootKey);
                return new LinkedHashMap<>();
            }
            result.put(rootKey, rebuiltRoot);
        }
        return result;
    }

    private ChimerifyPart rebuildPart(PartPlacementSnapshot requested,
                                      ChimerifyPart templateHint,
                                      OwnedPartIndex ownedIndex,
                                      int depth,
                                      boolean allowTransformOverride) {
        // The depth guard bounds recursion over client-supplied nesting.
        if (requested == null || ownedIndex == null || depth > MAX_SNAPSHOT_DEPTH) {
            return null;
        }

        // Static children reuse their template's own child as the hint; roots and runtime
        // attachments must resolve from the owned index, so a part the player does not own cannot
        // be placed.
        ChimerifyPart sourceTemplate = templateHint != null ? templateHint : ownedIndex.resolve(requested.sourceIdentity());
        if (sourceTemplate == null) {
            return null;
        }

        // Working from the object fromNBT returns means the transform and children changes below
        // are not made on sourceTemplate itself.
        ChimerifyPart rebuilt = clonePart(sourceTemplate);
        if (rebuilt == null) return null;
        // Only roots and runtime attachments take client transforms; static children keep their
        // template values.
        if (allowTransformOverride) {
            applyClampedTransform(rebuilt, requested);
        }

        // Lookup copy of the template's children; since the field is replaced afterwards, template
        // children not named in the request are dropped.
        Map<String, ChimerifyPart> templateChildren = rebuilt.children != null
                ? new LinkedHashMap<>(rebuilt.children) : new LinkedHashMap<>();
        Map<String, ChimerifyPart> rebuiltChildren = new LinkedHashMap<>();
        // Tracked per parent, so each socket of this part takes at most one runtime attachment.
        Set<Integer> usedRuntimeSockets = new HashSet<>();
        Map<String, Integer> stableRuntimeSuffix = new HashMap<>();

        for (Map.Entry<String, PartPlacementSnapshot> childEntry : requested.children().entrySet()) {
            if (childEntry == null || childEntry.getKey() == null || childEntry.getValue() == null) continue;
            String requestedKey = childEntry.getKey();
            PartPlacementSnapshot childSnapshot = childEntry.getValue();

            // A runtime key names a socket on this part to which an owned part is attached.
            if (ChimeraStructureValidator.isRuntimeAttachmentKey(requestedKey)) {
                int socketId = ChimeraStructureValidator.extractSocketIdFromRuntimeKey(requestedKey);
                // The socket must exist, be unused in this request and not be a plug; otherwise
                // the whole part is rejected.
                if (!isAttachableSocket(rebuilt, socketId, usedRuntimeSockets)) {
                    return null;
                }
                ChimerifyPart runtimeChild = rebuildPart(childSnapshot, null, ownedIndex, depth + 1, true);
                // A runtime child may not be a body and must be strictly smaller than its parent.
                if (runtimeChild == null || isBodyPart(runtimeChild) || !isChildPlacementValid(rebuilt, runtimeChild)) {
                    return null;
                }
                // The client's key is replaced with a key built by the server from the child and
                // socket, with suffixes tracked across this parent's attachments.
                String stableKey = RuntimeAttachmentKeys.buildStableKey(runtimeChild, socketId, stableRuntimeSuffix);
                rebuiltChildren.put(stableKey, runtimeChild);
                continue;
            }

            // A static child must already exist under the same key in the template.
            ChimerifyPart templateChild = templateChildren.get(requestedKey);
            if (templateChild == null || ChimeraStructureValidator.isRuntimeAttachmentKey(requestedKey)) {
                return null;
            }
            // Passed false, so the client cannot move or rescale static template children.
            ChimerifyPart rebuiltStaticChild = rebuildPart(childSnapshot, templateChild, ownedIndex, depth + 1, false);
            if (rebuiltStaticChild == null) {
                return null;
            }
            rebuiltChildren.put(requestedKey, rebuiltStaticChild);
        }

        // Replacing the children map is what drops unrequested template children and adds runtime
        // attachments.
        rebuilt.children = rebuiltChildren;
        return rebuilt;
    }

    /**
     * The socket id is marked used before the plug check; a failure rejects the whole part anyway,
     * so the mark does not matter.
     */
    private static boolean isAttachableSocket(ChimerifyPart parent, int socketId, Set<Integer> usedRuntimeSockets) {
        if (parent == null || socketId < 0 || parent.sockets == null || socketId >= parent.sockets.size()) {
            return false;
        }
        if (!usedRuntimeSockets.add(socketId)) {
            return false;
        }
        ChimerifyPart.Socket socket = parent.sockets.get(socketId);
        return socket != null && !socket.isPlug;
    }

    private static boolean isChildPlacementValid(ChimerifyPart parent, ChimerifyPart child) {
        if (parent == null || child == null) return false;
        if (isBodyPart(child)) return false;
        // Strict comparison: a parent of size 3 accepts a child of size 2 but not of size 3.
        return child.getSize() < parent.getSize();
    }

    private static void applyClampedTransform(ChimerifyPart part, PartPlacementSnapshot snapshot) {
        if (part == null || snapshot == null) return;
        part.basePivotX = clampFinite(snapshot.basePivotX(), -MAX_ABS_PIVOT, MAX_ABS_PIVOT, part.basePivotX);
        part.basePivotY = clampFinite(snapshot.basePivotY(), -MAX_ABS_PIVOT, MAX_ABS_PIVOT, part.basePivotY);
        part.basePivotZ = clampFinite(snapshot.basePivotZ(), -MAX_ABS_PIVOT, MAX_ABS_PIVOT, part.basePivotZ);
        part.baseRotX = clampFinite(snapshot.baseRotX(), -MAX_ABS_ROT, MAX_ABS_ROT, part.baseRotX);
        part.baseRotY = clampFinite(snapshot.baseRotY(), -MAX_ABS_ROT, MAX_ABS_ROT, part.baseRotY);
        part.baseRotZ = clampFinite(snapshot.baseRotZ(), -MAX_ABS_ROT, MAX_ABS_ROT, part.baseRotZ);
        part.scaleX = clampFinite(snapshot.scaleX(), MIN_SCALE, MAX_SCALE, part.scaleX);
        part.scaleY = clampFinite(snapshot.scaleY(), MIN_SCALE, MAX_SCALE, part.scaleY);
        part.scaleZ = clampFinite(snapshot.scaleZ(), MIN_SCALE, MAX_SCALE, part.scaleZ);
        // Pose is reset after the base values change so the current pose starts from the clamped
        // base.
        part.resetPose();
    }

    /**
     * A value of 200 with bounds -128..128 gives 128; NaN or infinity keeps the template's
     * existing value.
     */
    private static float clampFinite(float value, float min, float max, float fallback) {
        if (!Float.isFinite(value)) return fallback;
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Any one of the three markers is enough to count a part as a body.
     */
    private static boolean isBodyPart(ChimerifyPart part) {
        if (part == null) return false;
        return part.getCanonicalSlot() == CanonicalPartSlot.BODY
                || part.getPartCategory() == ChimerifyPart.PartCategory.BODY
                || part.isPrimaryBody;
    }

    private static int countBodyRoots(Map<String, ChimerifyPart> parts) {
        int count = 0;
        if (parts == null || parts.isEmpty()) return count;
        for (ChimerifyPart part : parts.values()) {
            if (isBodyPart(part)) count++;
        }
        return count;
    }

    /**
     * Round-trips through NBT, so the result carries exactly what toNBT writes.
     */
    private static ChimerifyPart clonePart(ChimerifyPart part) {
        if (part == null) return null;
        return ChimerifyPart.fromNBT(part.toNBT());
    }

    /**
     * Only slots 0 to 2 are kept, values trimmed and cut to 128 characters; for example {0:" bite
     * ", 5:"x"} becomes {0:"bite"}.
     */
    private static Map<Integer, String> sanitizeBindings(Map<Integer, String> requestedBindings) {
        Map<Integer, String> result = new HashMap<>();
        if (requestedBindings == null || requestedBindings.isEmpty()) return result;
        for (Map.Entry<Integer, String> entry : requestedBindings.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            int slot = entry.getKey();
            if (slot < 0 || slot > 2) continue;
            String abilityId = entry.getValue().trim();
            if (abilityId.isEmpty()) continue;
            if (abilityId.length() > 128) {
                abilityId = abilityId.substring(0, 128);
            }
            result.put(slot, abilityId);
        }
        return result;
    }

    /**
     * Maps several identity strings to the owned parts carrying them; one part may appear under
     * many keys and one key may list many parts.
     */
    private static final class OwnedPartIndex {
        private final Map<String, List<ChimerifyPart>> byIdentity = new HashMap<>();

        /**
         * Absorbed parts are registered before active ones, so an absorbed part wins whenever both
         * share an identity.
         */
        static OwnedPartIndex fromPlayerData(ChimerifyData data) {
            OwnedPartIndex index = new OwnedPartIndex();
            if (data == null) return index;
            for (ChimerifyPart part : data.getAbsorbedParts()) {
                index.registerRecursive(part);
            }
            for (ChimerifyPart part : data.getActiveChimera().values()) {
                index.registerRecursive(part);
            }
            return index;
        }

        /**
         * Returns the first part registered for the identity; empty or unknown identities give
         * null.
         */
        ChimerifyPart resolve(String sourceIdentity) {
            if (sourceIdentity == null || sourceIdentity.isEmpty()) return null;
            List<ChimerifyPart> matches = byIdentity.get(sourceIdentity);
            if (matches == null || matches.isEmpty()) return null;
            return matches.get(0);
        }

        /**
         * Registers under up to four identity forms and recurses into children, so nested owned
         * parts can also be requested by identity.
         */
        private void registerRecursive(ChimerifyPart part) {
            if (part == null) return;
            registerIdentity(PartPlacementSnapshot.buildPlacementIdentity(part), part);
            registerIdentity(part.getGameplayIdentityKey(), part);
            registerIdentity("path:" + part.getSourcePath(), part);
            if (part.getCanonicalSlot() != null) {
                registerIdentity("slot:" + part.getCanonicalSlot().name() + "#" + part.getCanonicalIndex(), part);
            }
            if (part.children == null || part.children.isEmpty()) return;
            for (ChimerifyPart child : part.children.values()) {
                registerRecursive(child);
            }
        }

        /**
         * Duplicate registrations are appended in order, which is what gives resolve its
         * first-registered rule.
         */
        private void registerIdentity(String identity, ChimerifyPart part) {
            if (identity == null || identity.isEmpty() || part == null) return;
            byIdentity.computeIfAbsent(identity, ignored -> new ArrayList<>()).add(part);
        }
    }
}
