/*
 * Turns a flesh chunk item in one inventory slot into one of three things: a stomach entry, a
 * Flesh Storage record, or, for player-data chunks, parts imported straight into the absorbed
 * list. Both public slot methods run the same gate first. The slot must hold a flesh chunk, the
 * tag must carry a compound parts snapshot and a parsable entity type, and the server signature
 * must verify for the acting player. Only inside the player's capability, after every check
 * passes, is one item consumed and the full digestion state synced to the client. Player-data
 * imports pass through ServerPartSanitizer under a shared cap of 256 parts.
 */
package net.beldavel.chimerify.core.gameplay.digestion;

import java.util.Map;

import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.beldavel.chimerify.core.data.DigestingEntry;
import net.beldavel.chimerify.core.item.FleshChunkItem;
import net.beldavel.chimerify.core.localization.ChimerifyLang;
import net.beldavel.chimerify.core.player.capability.ChimerifyData;
import net.beldavel.chimerify.core.player.capability.ChimerifyProvider;
import net.beldavel.chimerify.core.registry.item.ModItems;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AbsorbFleshService {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Budget shared by both stages of a player-data import: parts actually added from the absorbed
     * list are subtracted before the active-chimera map is read.
     */
    private static final int MAX_IMPORTED_PLAYER_PARTS = 256;

    private final DigestionSyncService syncService;

    public AbsorbFleshService() {
        this.syncService = new DigestionSyncService();
    }

    /**
     * Returns true only when an item was consumed. Player-data chunks skip the stomach capacity
     * check and never become a DigestingEntry. Regular chunks are queued with their sanitized
     * parts. Without the capability the result is false and nothing changes.
     */
    public boolean absorbFromSlot(ServerPlayer player, int actualInventorySlot) {
        ItemStack fleshStack = resolveStackBySlot(player, actualInventorySlot);
        if (fleshStack.m_41619_()) {
            player.m_213846_(ChimerifyLang.tr("message.flesh.selected_not_found"));
            return false;
        }

        CompoundTag tag = fleshStack.m_41783_();
        if (!isValidFleshNbt(tag)) {
            player.m_213846_(ChimerifyLang.tr("message.flesh.invalid_data"));
            return false;
        }

        ResourceLocation eType = ResourceLocation.m_135820_(tag.m_128461_("entityType"));
        if (eType == null) {
            player.m_213846_(ChimerifyLang.tr("message.flesh.invalid_entity_type"));
            return false;
        }

        boolean playerData = tag.m_128471_("isPlayerData");
        if (!verifySignatureOrReject(player, tag, eType, playerData)) {
            return false;
        }

        String dName = FleshChunkItem.normalizeDisplayName(tag.m_128461_("displayName"), eType);
        // Invalid values (present and not positive) were already rejected by isValidFleshNbt, so
        // the floor of 1 only matters when requiredTime is absent.
        long reqTime = Math.max(1L, tag.m_128454_("requiredTime"));
        CompoundTag pNbt = tag.m_128469_("partsNBT").m_6426_();

        return player.getCapability(ChimerifyProvider.CHIMERA_DATA).map(data -> {
            if (playerData) {
                if (!importPlayerData(player, data, pNbt, eType)) {
                    return false;
                }
                // Only consume the item after a successful import.
                fleshStack.m_41774_(1);
                syncService.syncInventory(player, data);
                return true;
            }

            // The capacity check applies to regular chunks only, and a full stomach keeps the
            // item.
            if (data.getDigestingQueue().size() >= data.getMaxStomachCapacity()) {
                player.m_213846_(ChimerifyLang.tr("message.digest.stomach_full_wait"));
                return false;
            }

            // The snapshot is rebuilt against the chunk's own entity type. An empty result means
            // nothing usable survived, so the chunk is refused and an audit line is logged.
            CompoundTag sanitizedParts = ServerPartSanitizer.sanitizeRootSnapshotToTag(pNbt, eType);
            if (sanitizedParts.m_128456_()) {
                LOGGER.warn("[Chimerify][Audit] Rejecting flesh with invalid parts snapshot: player={} entityType={}", 
                        player.m_36316_().getName(), eType);
                player.m_213846_(ChimerifyLang.tr("message.flesh.invalid_part_snapshot"));
                return false;
            }

            DigestingEntry entry = new DigestingEntry(eType, dName, sanitizedParts, reqTime);
            // addToStomach can still refuse the entry even after the capacity check; the item is
            // then kept.
            if (!data.addToStomach(entry)) {
                player.m_213846_(ChimerifyLang.tr("message.digest.add_failed"));
                return false;
            }

            fleshStack.m_41774_(1);
            syncService.syncInventory(player, data);
            return true;
        }).orElse(false);
    }

    /**
     * Runs the same validation as absorbFromSlot, then records one chunk in Flesh Storage with its
     * player-data flag. There is no stomach capacity check, and the parts snapshot is not
     * sanitized at this point.
     */
    public boolean storeFromSlot(ServerPlayer player, int actualInventorySlot) {
        ItemStack fleshStack = resolveStackBySlot(player, actualInventorySlot);
        if (fleshStack.m_41619_()) {
            player.m_213846_(ChimerifyLang.tr("message.flesh.selected_not_found"));
            return false;
        }

        CompoundTag tag = fleshStack.m_41783_();
        if (!isValidFleshNbt(tag)) {
            player.m_213846_(ChimerifyLang.tr("message.flesh.invalid_data"));
            return false;
        }

        ResourceLocation eType = ResourceLocation.m_135820_(tag.m_128461_("entityType"));
        if (eType == null) {
            player.m_213846_(ChimerifyLang.tr("message.flesh.invalid_entity_type"));
            return false;
        }

        boolean playerData = tag.m_128471_("isPlayerData");
        if (!verifySignatureOrReject(player, tag, eType, playerData)) {
            return false;
        }

        String dName = FleshChunkItem.normalizeDisplayName(tag.m_128461_("displayName"), eType);
        long reqTime = Math.max(1L, tag.m_128454_("requiredTime"));
        CompoundTag pNbt = tag.m_128469_("partsNBT").m_6426_();

        return player.getCapability(ChimerifyProvider.CHIMERA_DATA).map(data -> {
            data.getFleshStorage().addFlesh(eType, dName, reqTime, pNbt, playerData, 1);
            fleshStack.m_41774_(1);
            syncService.syncInventory(player, data);
            return true;
        }).orElse(false);
    }

    /**
     * Imports a player-data chunk's parts straight into the absorbed list and tells the player how
     * it went. Returns false when nothing new was added; the caller then keeps the flesh (the item
     * here, the Flesh Storage entry in AbsorbFromStorageC2SPacket).
     */
    public boolean importPlayerData(ServerPlayer player, ChimerifyData data, CompoundTag pNbt, ResourceLocation eType) {
        int importedParts = importPlayerDataParts(data, pNbt, eType);
        // importedParts counts only parts that actually lengthened the absorbed list. A chunk
        // whose parts are all already known therefore also counts as zero and is refused.
        if (importedParts <= 0) {
            LOGGER.warn("[Chimerify][Audit] Rejecting player-data flesh with invalid/empty loadout: player={}",
                    player.m_36316_().getName());
            player.m_213846_(ChimerifyLang.tr("message.flesh.player_data_no_parts"));
            return false;
        }
        player.m_213846_(ChimerifyLang.tr("message.flesh.player_data_imported", importedParts));
        return true;
    }

    /**
     * Imports from loadout.absorbedParts first, then from loadout.activeChimera with the budget
     * left over. Example: 200 parts added from the list leave 56 for the map, and 256 added
     * returns at once. Returns 0 when either argument is null or ChimeraLoadoutState is missing or
     * not a compound (type 10).
     */
    private int importPlayerDataParts(ChimerifyData playerData, CompoundTag incoming, ResourceLocation expectedOwnerType) {
        if (playerData == null || incoming == null || !incoming.m_128425_("ChimeraLoadoutState", 10)) {
            return 0;
        }

        CompoundTag loadout = incoming.m_128469_("ChimeraLoadoutState");
        ListTag absorbed = loadout.m_128437_("absorbedParts", 10);
        int imported = 0;
        imported += importPartList(playerData, absorbed, expectedOwnerType, MAX_IMPORTED_PLAYER_PARTS);

        int remainingImportBudget = Math.max(0, MAX_IMPORTED_PLAYER_PARTS - imported);
        if (remainingImportBudget <= 0) {
            return imported;
        }

        CompoundTag activeCompound = loadout.m_128469_("activeChimera");
        Map<String, ChimerifyPart> sanitizedActive = ServerPartSanitizer
            .sanitizePartMap(
            activeCompound,
            expectedOwnerType,
            remainingImportBudget,
            384
        );

        for (ChimerifyPart part : sanitizedActive.values()) {
            // Null values from the sanitized map are skipped, and a part is counted only when the
            // absorbed list size grows.
            if (part == null) {
                continue;
            }
            int before = playerData.getAbsorbedParts().size();
            playerData.addAbsorbedPart(part);
            if (playerData.getAbsorbedParts().size() > before) {
                imported++;
            }
        }
        return imported;
    }

    /**
     * Sanitizes the list against the expected owner type, capped at maxParts, and returns how many
     * results actually lengthened the absorbed list.
     */
    private int importPartList(ChimerifyData playerData, ListTag partsList, ResourceLocation expectedOwnerType, int maxParts) {
        int added = 0;
        java.util.List<ChimerifyPart> sanitizedParts = ServerPartSanitizer
            .sanitizePartList(partsList, expectedOwnerType, maxParts, 384);
        for (ChimerifyPart part : sanitizedParts) {
            int before = playerData.getAbsorbedParts().size();
            playerData.addAbsorbedPart(part);
            if (playerData.getAbsorbedParts().size() > before) {
                added++;
            }
        }
        return added;
    }

    /**
     * Checks in order: a non-null tag, partsNBT as a compound (type 10), entityType as a string
     * (type 8), requiredTime positive if present, and an entityType that parses as a
     * ResourceLocation.
     */
    private boolean isValidFleshNbt(CompoundTag tag) {
        if (tag == null || !tag.m_128425_("partsNBT", 10)) {
            return false;
        }
        if (!tag.m_128425_("entityType", 8)) {
            return false;
        }
        if (tag.m_128441_("requiredTime") && tag.m_128454_("requiredTime") <= 0L) {
            return false;
        }
        return ResourceLocation.m_135820_(tag.m_128461_("entityType")) != null;
    }

    /**
     * Flesh with no signature, or with one that fails verification for this player, is refused
     * with an audit log line. The message shown depends on whether the chunk holds player data.
     */
    private boolean verifySignatureOrReject(
        ServerPlayer player,
        CompoundTag tag,
        ResourceLocation entityType,
        boolean playerDataItem
    ) {
        boolean hasSig = FleshChunkItem.hasServerSignature(tag);
        boolean validSig = hasSig && FleshChunkItem.verifyServerSignature(tag, player);
        if (validSig) {
            return true;
        }

        LOGGER.warn("[Chimerify][Audit] Rejecting unsigned/invalid flesh signature: player={} entityType={} isPlayerData={}",
                player.m_36316_().getName(), entityType, playerDataItem);
        if (playerDataItem) {
            player.m_213846_(ChimerifyLang.tr("message.flesh.unverified_player_data"));
        } else {
            player.m_213846_(ChimerifyLang.tr("message.flesh.unverified_chunk"));
        }
        return false;
    }

    /**
     * Out-of-range slots, empty stacks and any item other than FLESH_CHUNK all return the empty
     * stack, which callers report as selected_not_found.
     */
    private ItemStack resolveStackBySlot(ServerPlayer sender, int actualInventorySlot) {
        int playerInvSize = sender.m_150109_().m_6643_();
        if (actualInventorySlot < 0 || actualInventorySlot >= playerInvSize) return ItemStack.f_41583_;
        ItemStack selected = sender.m_150109_().m_8020_(actualInventorySlot);
        if (selected.m_41619_() || selected.m_41720_() != ModItems.FLESH_CHUNK.get()) return ItemStack.f_41583_;
        return selected;
    }
}
