/*
 * Advances digestion for one player each tick and turns finished stomach entries into part
 * rewards. After tickDigestion moves the entries forward, a copy of the queue is scanned. For each
 * finished entry it collects the identities of parts already absorbed from that entity type, lets
 * PartSelectionStrategy pick a part, assigns its stats, adds it and shows a completion message.
 * Finished entries are then removed by index, and the client is synced once if any entry finished.
 */
package net.beldavel.chimerify.core.gameplay.digestion;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.beldavel.chimerify.core.data.DigestingEntry;
import net.beldavel.chimerify.core.gameplay.chimera.ChimeraPartStatService;
import net.beldavel.chimerify.core.localization.ChimerifyLang;
import net.beldavel.chimerify.core.player.capability.ChimerifyData;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

final class DigestionProcessor {

    private static final Logger LOGGER = LogUtils.getLogger();

    private final DigestionSyncService syncService;

    DigestionProcessor() {
        this.syncService = new DigestionSyncService();
    }

    void processTick(ServerPlayer player, ChimerifyData data, long tickIntervalMs) {
        if (player == null || data == null || data.getDigestingQueue().isEmpty()) return;

        boolean inventoryChanged = false;
        data.tickDigestion(tickIntervalMs);

        // Indexes taken from the copy line up with the live queue only because nothing is removed
        // during the scan, which is why removal waits until after the loop.
        List<Integer> toRemove = new ArrayList<>();
        List<DigestingEntry> queue = new ArrayList<>(data.getDigestingQueue());

        for (int i = 0; i < queue.size(); i++) {
            var entry = queue.get(i);
            if (entry != null && entry.isFinished()) {

                // For each absorbed part of the same entity type, the unlocked set holds both its
                // gameplay identity key and its name prefixed with "legacy:", and the strategy
                // receives this set.
                Set<String> unlockedParts = new HashSet<>();
                for (ChimerifyPart p : data.getAbsorbedParts())
                    if (entry.entityType.equals(p.entityType)) {
                        unlockedParts.add(p.getGameplayIdentityKey());
                        if (p.partName != null) unlockedParts.add("legacy:" + p.partName);
                    }

                ChimerifyPart pickedPart = PartSelectionStrategy.pickPartFromDigest(entry, player.m_217043_(), unlockedParts);

                // The message tells a newly added part from an already known one by whether the
                // absorbed list grew. A null pick still counts as completion, and its entry is
                // removed.
                if (pickedPart != null) {
                    ChimeraPartStatService.assignForPartTree(pickedPart);
                    int absorbedBefore = data.getAbsorbedParts().size();
                    data.addAbsorbedPart(pickedPart);
                    int absorbedAfter = data.getAbsorbedParts().size();
                    boolean absorbedNow = absorbedAfter > absorbedBefore;
                    LOGGER.debug(
                            "[Chimerify][RewardFlow] digestion_award entityType={} canonicalSlot={} identity={} added={} absorbedBefore={} absorbedAfter={}",
                            entry.entityType,
                            pickedPart.getCanonicalSlot(),
                            pickedPart.getGameplayIdentityKey(),
                            absorbedNow,
                            absorbedBefore,
                            absorbedAfter
                    );
                    if (absorbedNow) {
                        player.m_5661_(ChimerifyLang.tr("message.digest.completed_new_part",
                                ChimerifyLang.entityName(entry.entityType, entry.displayName)), true);
                    } else {
                        player.m_5661_(ChimerifyLang.tr("message.digest.completed_known_part",
                                ChimerifyLang.entityName(entry.entityType, entry.displayName)), true);
                    }
                } else {
                    LOGGER.debug(
                            "[Chimerify][RewardFlow] digestion_award entityType={} canonicalSlot=<none> identity=<none> added=false",
                            entry.entityType
                    );
                    player.m_5661_(ChimerifyLang.tr("message.digest.completed_no_part"), true);
                }

                toRemove.add(i);
                inventoryChanged = true;
            }
        }

        // Remove by descending index to keep earlier indexes valid during batch removal.
        for (int i = toRemove.size() - 1; i >= 0; i--) {
            data.removeFromStomach(toRemove.get(i));
        }

        if (inventoryChanged) {
            syncService.syncInventory(player, data);
        }
    }
}
