package net.beldavel.chimerify.core.gameplay.incubation;

import java.util.List;

import net.beldavel.chimerify.core.config.ChimerifyConfig;
import net.beldavel.chimerify.core.data.DigestingEntry;
import net.beldavel.chimerify.core.data.IncubatingEntry;
import net.beldavel.chimerify.core.gameplay.biomass.BiomassCosts;
import net.beldavel.chimerify.core.gameplay.biomass.BiomassService;
import net.beldavel.chimerify.core.localization.ChimerifyLang;
import net.beldavel.chimerify.core.network.s2c.SyncInventoryS2CPacket;
import net.beldavel.chimerify.core.player.capability.ChimerifyProvider;
import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerPlayer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Server side of StartIncubationC2SPacket: takes one entry out of the stomach and incubates one of
 * its root parts instead of digesting it. IncubationSystem does the rest: it ticks the slot, keeps
 * the player inside the anchor cube, and on completion hatches partsNBT[targetPartName] into the
 * absorbed parts.
 */
public class StartIncubationService {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Runs on the main thread. The index and part name come straight from the client, so both are
     * checked against the stomach before anything is charged. Order: one incubation at a time, a
     * valid index, a root part that exists in that entry, then payment; only after payment is the
     * stomach entry moved into the incubation slot.
     */
    public void start(ServerPlayer player, int digestingIndex, String targetPartName) {
        player.getCapability(ChimerifyProvider.CHIMERA_DATA).ifPresent(data -> {
            // The same rule and message as a mutation: a running incubation, of either kind,
            // blocks a new one before anything is checked or charged.
            if (data.getIncubatingSlot() != null) {
                player.m_5661_(ChimerifyLang.tr("message.incubation.already_in_progress"), true);
                return;
            }

            List<DigestingEntry> queue = data.getDigestingQueue();
            if (digestingIndex < 0 || digestingIndex >= queue.size()) {
                LOGGER.warn("[Chimerify][Audit] Rejecting incubation: stomach index {} out of range (size {}) for player={}",
                        digestingIndex, queue.size(), player.m_36316_().getName());
                return;
            }
            DigestingEntry entry = queue.get(digestingIndex);

            // IncubationSystem hatches the compound stored under this name at the top level of
            // partsNBT, so only a root key of the entry's snapshot can be incubated. 10 = compound
            // tag type.
            if (targetPartName == null || targetPartName.isEmpty()
                    || entry.partsNBT == null || !entry.partsNBT.m_128425_(targetPartName, 10)) {
                LOGGER.warn("[Chimerify][Audit] Rejecting incubation: part '{}' not in stomach entry {} for player={}",
                        targetPartName, digestingIndex, player.m_36316_().getName());
                return;
            }

            // Paid before anything moves, so a player who cannot pay keeps the stomach entry.
            int cost = BiomassCosts.INCUBATION_COST;
            if (!BiomassService.consume(player, cost)) {
                player.m_5661_(ChimerifyLang.tr("message.not_enough_biomass", cost).m_130940_(ChatFormatting.RED), true);
                return;
            }

            DigestingEntry taken = data.removeFromStomach(digestingIndex);
            // Incubating takes as long as digesting the same entry would have, from the start.
            // The anchor is the block the player stands on now.
            IncubatingEntry incEntry = new IncubatingEntry(
                    taken.entityType,
                    targetPartName,
                    taken.partsNBT.m_6426_(),
                    player.m_20183_(),
                    Math.max(1L, taken.requiredOnlineMillis));
            incEntry.anchorRadius = ChimerifyConfig.getAnchorRadiusBlocks();
            data.setIncubatingSlot(incEntry);

            player.m_5661_(ChimerifyLang.tr("message.incubation.started_stay_close"), true);
            SyncInventoryS2CPacket.sendToPlayerLarge(player, data);
        });
    }
}
