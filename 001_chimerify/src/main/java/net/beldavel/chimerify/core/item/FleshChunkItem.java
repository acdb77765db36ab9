/*
 * Defines the flesh chunk item. Its name and tooltip are read back from the stack's NBT, and using
 * it on the server finds the inventory slot holding the stack and hands that slot to one shared
 * AbsorbFleshService. Static factories build the tag through createNBT and can add a random nonce
 * and a SHA-256 signature over the content plus a per-server secret; verifyServerSignature
 * recomputes that signature to check it. Player chunks carry a pared-down snapshot of the player's
 * absorbed and active parts, which is trimmed under a serialized-size budget before signing, so
 * the signature covers exactly what gets stored.
 */
package net.beldavel.chimerify.core.item;

import com.mojang.logging.LogUtils;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.beldavel.chimerify.core.gameplay.digestion.AbsorbFleshService;
import net.beldavel.chimerify.core.localization.ChimerifyLang;
import net.beldavel.chimerify.core.player.capability.ChimerifyData;
import net.beldavel.chimerify.core.registry.item.ModItems;
import net.beldavel.chimerify.core.security.ServerSigningSecret;
import net.beldavel.chimerify.core.util.ChimerifyUtil;
import net.beldavel.chimerify.core.util.nbt.NbtHashing;
import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Item holding a chunk of flesh taken from an entity or player. The stored entity type,
 * display name, digestion time and part data live in the stack's NBT; using the item
 * hands it to the absorb service.
 *
 * Key methods:
 *  - {@link #m_7626_(ItemStack)}: Returns the display name of the item based on the stored NBT.
 *  - {@link #m_7373_(ItemStack, Level, List, TooltipFlag)}: Adds tooltip information based on the stored NBT.
 *
 * Helper methods:
 *  - {@link #createNBT(ResourceLocation, String, long, CompoundTag, boolean)}: Creates a CompoundTag for saving chunk data.
 *  - {@link #createStack(ResourceLocation, String, long, CompoundTag, boolean)}: Creates an {@link ItemStack} for a flesh chunk.
 *  - {@link #createFromPlayer(ServerPlayer, ChimerifyData)}: Creates a flesh chunk item from a player with the appropriate data.
 *
 * The constants are the NBT keys used to store and retrieve data on the item stacks.
 *
 * @see net.minecraft.world.item.Item
 */
public class FleshChunkItem extends Item {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Limit, in bytes, on the tag as written to a FriendlyByteBuf, checked by
     * enforcePlayerFleshWireBudget for player chunks only.
     */
    private static final int MAX_PLAYER_FLESH_TAG_WIRE_BYTES = 1_900_000;
    /**
     * Trimming of active parts stops once this many slot entries remain, so a trimmed player chunk
     * still keeps at least one active part whenever it had one.
     */
    private static final int MIN_ACTIVE_PARTS_TO_KEEP = 1;
    /**
     * One static instance serves every use of every flesh chunk.
     */
    private static final AbsorbFleshService ABSORB_SERVICE = new AbsorbFleshService();

    public FleshChunkItem() {
        super(new Properties().m_41487_(1));
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // A stack without a tag gets the generic unknown name instead of an entity-based one.
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return ChimerifyLang.tr("item.flesh_chunk.unknown");

        ResourceLocation entityType = ResourceLocation.m_135820_(
                tag.m_128461_(NBT_ENTITY_TYPE));

        // A missing display name becomes an empty string, and ChimerifyLang receives it in that
        // form.
        String displayName = tag.m_128441_(NBT_DISPLAY_NAME)
                ? tag.m_128461_(NBT_DISPLAY_NAME)
                : "";

        boolean isPlayerData = tag.m_128471_(NBT_IS_PLAYER);

        return ChimerifyLang.fleshItemName(entityType, displayName, isPlayerData);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltipComponents, TooltipFlag flag) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return;

        ResourceLocation entityType = ResourceLocation.m_135820_(
                tag.m_128461_(NBT_ENTITY_TYPE));

        String displayName = tag.m_128441_(NBT_DISPLAY_NAME)
                ? tag.m_128461_(NBT_DISPLAY_NAME)
                : "";

        // The source line appears only when the type key is actually present, even though
        // entityType was parsed above either way.
        if (tag.m_128441_(NBT_ENTITY_TYPE)) {
            tooltipComponents.add(ChimerifyLang.tr("item.flesh_chunk.tooltip.source",
                    ChimerifyLang.entityName(entityType, displayName))
                    .m_130940_(ChatFormatting.GRAY));
        }

        if (tag.m_128441_(NBT_REQUIRED_TIME)) {
            long ms = tag.m_128454_(NBT_REQUIRED_TIME);
            // Integer division rounds down to whole minutes, e.g. 90000 ms shows as 1 minute and
            // anything under 60000 ms shows as 0.
            long minutes = ms / 60000;
            tooltipComponents.add(ChimerifyLang.tr("item.flesh_chunk.tooltip.digest_time", minutes)
                    .m_130940_(ChatFormatting.GRAY));
        }

        if (tag.m_128471_(NBT_IS_PLAYER)) {
            tooltipComponents.add(ChimerifyLang.tr("item.flesh_chunk.tooltip.player_data")
                    .m_130940_(ChatFormatting.DARK_RED));
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack handStack = player.m_21120_(hand);

        // Only the server side runs the absorb service. A client returns the unchanged hand stack
        // with a result that depends on the level's client flag.
        if (player instanceof ServerPlayer serverPlayer) {
            // The service works on an inventory slot index rather than a hand, so the hand stack
            // must be mapped to a slot first. A negative result means no slot was found, and the
            // use ends without storing.
            int slot = resolveHandInventorySlot(serverPlayer, hand, handStack);
            if (slot < 0) {
                return InteractionResultHolder.m_19098_(handStack);
            }

            boolean stored = ABSORB_SERVICE.storeFromSlot(serverPlayer, slot);
            // The hand is read again because storeFromSlot may have changed or consumed the stack
            // in that slot.
            ItemStack updatedHandStack = player.m_21120_(hand);
            return stored
                    ? InteractionResultHolder.m_19092_(updatedHandStack, false)
                    : InteractionResultHolder.m_19100_(updatedHandStack);
        }

        return InteractionResultHolder.m_19092_(handStack, level.f_46443_);
    }

    /**
     * Finds the slot in three steps: first a slot holding this exact stack object, compared by
     * identity and not by contents. Failing that, the main hand falls back to the selected hotbar
     * index when it lies in range. Any other hand falls back to the last inventory slot, but only
     * if that slot holds a non-empty stack of this item. Returns -1 otherwise.
     */
    private int resolveHandInventorySlot(ServerPlayer player, InteractionHand hand, ItemStack handStack) {
        int size = player.m_150109_().m_6643_();

        for (int i = 0; i < size; i++) {
            if (player.m_150109_().m_8020_(i) == handStack) {
                return i;
            }
        }

        if (hand == InteractionHand.MAIN_HAND) {
            int selectedSlot = player.m_150109_().f_35977_;
            if (selectedSlot >= 0 && selectedSlot < size) {
                return selectedSlot;
            }
            return -1;
        }

        int offhandSlot = size - 1;
        // With a size of 0, offhandSlot is -1 and this check fails, so an empty inventory returns
        // -1.
        if (offhandSlot >= 0 && offhandSlot < size) {
            ItemStack offhandStack = player.m_150109_().m_8020_(offhandSlot);
            if (!offhandStack.m_41619_() && offhandStack.m_41720_() == this) {
                return offhandSlot;
            }
        }

        return -1;
    }

    public static final String NBT_ENTITY_TYPE  = "entityType";
    public static final String NBT_DISPLAY_NAME = "displayName";
    public static final String NBT_REQUIRED_TIME = "requiredTime";
    public static final String NBT_PARTS        = "partsNBT";
    public static final String NBT_IS_PLAYER    = "isPlayerData";
    /**
     * Only applyServerSignature writes these two keys, and hasServerSignature needs both of them
     * to be present.
     */
    public static final String NBT_SERVER_NONCE = "serverNonce";
    public static final String NBT_SERVER_SIG   = "serverSignature";

    /**
     * Builds the tag that every factory uses. The display name is normalized and the digest time
     * is raised to at least 1 ms, e.g. 0 or -5 is stored as 1. A null parts tag is stored as an
     * empty compound. computeServerSignature applies the same normalization and clamp, so a tag
     * built here signs and verifies on the same values.
     */
    public static CompoundTag createNBT(ResourceLocation entityType,
                                        String displayName,
                                        long requiredMs,
                                        CompoundTag partsNBT,
                                        boolean isPlayerData) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_(NBT_ENTITY_TYPE,   entityType.toString());
        tag.m_128359_(NBT_DISPLAY_NAME,  normalizeDisplayName(displayName, entityType));
        tag.m_128356_(NBT_REQUIRED_TIME, Math.max(1L, requiredMs));
        tag.m_128365_(NBT_PARTS,         partsNBT != null ? partsNBT.m_6426_() : new CompoundTag());
        tag.m_128379_(NBT_IS_PLAYER,     isPlayerData);
        return tag;
    }

    /**
     * Applies server-linked signature fields to item tag.
     * Signature binds item content (type/name/time/player flag/parts + nonce) to the server's signing secret.
     */
    public static void applyServerSignature(CompoundTag tag, @Nullable ServerPlayer signer) {
        if (tag == null || signer == null) return;

        // The nonce has to be written before the signature is computed, because
        // computeServerSignature reads it back from the tag as part of the payload.
        long nonce = nextNonce();
        tag.m_128356_(NBT_SERVER_NONCE, nonce);
        String serverSecret = ServerSigningSecret.resolveFor(signer.m_20194_());
        // The signature covers the fields as they are at this moment. Editing type, name, time,
        // player flag, parts or nonce afterwards produces a different recomputed value, and
        // verifyServerSignature then returns false.
        tag.m_128359_(NBT_SERVER_SIG, computeServerSignature(tag, serverSecret));
    }

    public static boolean hasServerSignature(CompoundTag tag) {
        if (tag == null) return false;
        return tag.m_128441_(NBT_SERVER_NONCE) && tag.m_128441_(NBT_SERVER_SIG);
    }

    /**
     * Verifies whether the item's signature matches one computed with this server's secret.
     */
    public static boolean verifyServerSignature(CompoundTag tag, @Nullable ServerPlayer verifier) {
        // Returns false for a null tag or verifier and for a tag missing either signature key.
        // Otherwise the signature is recomputed with the verifying server's secret and compared to
        // the stored value without regard to case.
        if (tag == null || verifier == null) return false;
        if (!hasServerSignature(tag)) return false;
        String serverSecret = ServerSigningSecret.resolveFor(verifier.m_20194_());

        String expected = computeServerSignature(tag, serverSecret);
        String provided = tag.m_128461_(NBT_SERVER_SIG);
        return expected.equalsIgnoreCase(provided);
    }

    /**
     * Creates an ItemStack representing a Flesh Chunk.
     *
     * @param entityType the ResourceLocation of the entity type
     * @param displayName the display name of the entity
     * @param requiredMs the required time in milliseconds
     * @param partsNBT the NBT structure representing parts
     * @param isPlayerData whether this flesh chunk contains player data
     * @return the created ItemStack
     */
    public static ItemStack createStack(ResourceLocation entityType,
                                        String displayName,
                                        long requiredMs,
                                        CompoundTag partsNBT,
                                        boolean isPlayerData) {
        ItemStack stack = new ItemStack(ModItems.FLESH_CHUNK.get());
        stack.m_41751_(createNBT(entityType, displayName, requiredMs, partsNBT, isPlayerData));
        return stack;
    }

    /**
     * Creates an ItemStack and stamps it with server-specific signature data.
     */
    public static ItemStack createStackSigned(ServerPlayer signer,
                                              ResourceLocation entityType,
                                              String displayName,
                                              long requiredMs,
                                              CompoundTag partsNBT,
                                              boolean isPlayerData) {
        ItemStack stack = createStack(entityType, displayName, requiredMs, partsNBT, isPlayerData);
        // applyServerSignature changes this tag object in place; the tag is then set on the stack
        // again before returning.
        CompoundTag tag = stack.m_41783_();
        applyServerSignature(tag, signer);
        stack.m_41751_(tag);
        return stack;
    }

    /**
     * Creates an ItemStack representing a Flesh Chunk from a ServerPlayer.
     *
     * @param player the source player
     * @param data the player's Chimerify data
     * @return the created ItemStack
     */
    public static ItemStack createFromPlayer(ServerPlayer player, ChimerifyData data) {
        CompoundTag partsNBT = new CompoundTag();
        // The parts tag holds only the compact loadout under "ChimeraLoadoutState", and none of
        // the player's full part data.
        partsNBT.m_128365_("ChimeraLoadoutState", buildCompactPlayerLoadoutTag(data));

        long requiredMs = ChimerifyUtil.computeRequiredDigestTime(data.getActiveChimera());
        CompoundTag itemTag = createNBT(new ResourceLocation("minecraft:player"),
                player.m_36316_().getName(),
                requiredMs,
                partsNBT,
                true);
        // Trimming runs before signing so that the parts hash in the signature matches the trimmed
        // loadout actually stored on the item.
        enforcePlayerFleshWireBudget(itemTag);
        applyServerSignature(itemTag, player);

        ItemStack stack = new ItemStack(ModItems.FLESH_CHUNK.get());
        stack.m_41751_(itemTag);
        return stack;
    }

    /**
     * Normalizes display name:
     * - keeps explicit names as-is (trimmed).
     * - minecraft:player fallback uses "Player".
     * - fallback identifier path for other entities, or "unknown" without an entity type.
     */
    public static String normalizeDisplayName(String displayName, ResourceLocation entityType) {
        // Example: "  Steve " gives "Steve"; a blank or null name with minecraft:player gives
        // "Player"; with minecraft:zombie it gives "zombie"; with a null type it gives "unknown".
        String normalized = displayName == null ? "" : displayName.trim();
        if (!normalized.isEmpty()) return normalized;
        if (entityType != null && "minecraft".equals(entityType.m_135827_()) && "player".equals(entityType.m_135815_())) {
            return "Player";
        }
        return entityType != null ? entityType.m_135815_() : "unknown";
    }

    private static long nextNonce() {
        long nonce;
        do {
            // nextLong(bound) returns a value in [0, Long.MAX_VALUE), and the loop rejects 0, so
            // the nonce is always at least 1.
            nonce = ThreadLocalRandom.current().nextLong(Long.MAX_VALUE);
        } while (nonce == 0L);
        return nonce;
    }

    /**
     * Builds a pipe-separated string of entity type, normalized name, clamped time, player flag,
     * SHA-256 of the parts compound, nonce and secret, then hashes it as UTF-8. The parts are
     * hashed rather than inlined, so the payload length does not grow with the loadout size.
     */
    private static String computeServerSignature(CompoundTag tag, String serverSecret) {
        String entityType = tag.m_128461_(NBT_ENTITY_TYPE);
        // The name is normalized again so a tag signed through createNBT and one whose name is
        // stored blank produce the same payload.
        String displayName = normalizeDisplayName(tag.m_128461_(NBT_DISPLAY_NAME),
                ResourceLocation.m_135820_(entityType));
        long required = Math.max(1L, tag.m_128454_(NBT_REQUIRED_TIME));
        boolean isPlayerData = tag.m_128471_(NBT_IS_PLAYER);
        long nonce = tag.m_128454_(NBT_SERVER_NONCE);
        String partsHash = NbtHashing.sha256Hex(tag.m_128469_(NBT_PARTS));
        String normalizedSecret = serverSecret == null ? "" : serverSecret;

        String signaturePayload = "v2|" + entityType + "|" + displayName + "|" +
                required + "|" + isPlayerData + "|" + partsHash + "|" + nonce + "|" + normalizedSecret;
        return NbtHashing.sha256HexUtf8(signaturePayload);
    }

    private static CompoundTag buildCompactPlayerLoadoutTag(ChimerifyData data) {
        CompoundTag loadoutTag = new CompoundTag();
        ListTag absorbedParts = new ListTag();
        CompoundTag activeChimera = new CompoundTag();

        // A null data object still produces both keys, an empty list and an empty compound. Null
        // parts and null or blank active slots are skipped.
        if (data != null) {
            for (ChimerifyPart part : data.getAbsorbedParts()) {
                if (part == null) continue;
                absorbedParts.add(toCompactPartTag(part));
            }
            data.getActiveChimera().forEach((slot, activePart) -> {
                if (slot == null || slot.isBlank() || activePart == null) return;
                activeChimera.m_128365_(slot, toCompactPartTag(activePart));
            });
        }

        loadoutTag.m_128365_("absorbedParts", absorbedParts);
        loadoutTag.m_128365_("activeChimera", activeChimera);
        return loadoutTag;
    }

    private static CompoundTag toCompactPartTag(ChimerifyPart source) {
        if (source == null) return new CompoundTag();
        CompoundTag tag = source.toNBT();
        compactPartTagInPlace(tag);
        return tag;
    }

    /**
     * Removes the listed keys from the part tag, then applies the same compaction to every
     * compound child under "children". A child key whose value is not a compound is deleted.
     */
    private static void compactPartTagInPlace(CompoundTag tag) {
        if (tag == null || tag.m_128456_()) return;
        tag.m_128473_("sockets");
        tag.m_128473_("nameHints");
        tag.m_128473_("featureFlags");
        tag.m_128473_("partStats");
        tag.m_128473_("canonicalConfidence");
        tag.m_128473_("generatedFallbackSocket");
        tag.m_128473_("rawChildKey");
        tag.m_128473_("parentSourcePath");
        tag.m_128473_("lastSegment");
        tag.m_128473_("displayName");
        tag.m_128473_("originalName");

        CompoundTag children = tag.m_128469_("children");
        if (children.m_128456_()) return;

        // The loop works over a sorted copy of the keys because it removes entries from children
        // while iterating. Sorting also gives a fixed visiting order.
        List<String> childKeys = new ArrayList<>(children.m_128431_());
        Collections.sort(childKeys);
        for (String childKey : childKeys) {
            if (childKey == null || childKey.isBlank()) continue;
            // 10 = compound tag type
            if (!children.m_128425_(childKey, 10)) {
                children.m_128473_(childKey);
                continue;
            }
            CompoundTag childTag = children.m_128469_(childKey);
            compactPartTagInPlace(childTag);
            // The compacted child and the children compound are put back so the result is stored
            // even if the getter handed back a separate compound.
            children.m_128365_(childKey, childTag);
        }
        tag.m_128365_("children", children);
    }

    /**
     * Does nothing when the tag already fits. Otherwise it drops absorbed parts first, then active
     * parts, measuring again after each removal. If the tag is still over the limit, it replaces
     * the loadout with an empty list and an empty compound. Either outcome is logged with the
     * sizes.
     */
    private static void enforcePlayerFleshWireBudget(CompoundTag itemTag) {
        if (itemTag == null || itemTag.m_128456_()) return;
        int initialSize = estimateNbtWireBytes(itemTag);
        if (initialSize <= MAX_PLAYER_FLESH_TAG_WIRE_BYTES) return;

        CompoundTag partsTag = itemTag.m_128469_(NBT_PARTS);
        CompoundTag loadoutTag = partsTag.m_128469_("ChimeraLoadoutState");
        // A missing or empty loadout leaves nothing to trim, so an oversized tag is returned
        // unchanged.
        if (loadoutTag.m_128456_()) return;

        int removedAbsorbed = trimAbsorbedUntilWithinBudget(itemTag, partsTag, loadoutTag);
        int removedActive = trimActiveUntilWithinBudget(itemTag, partsTag, loadoutTag);
        int finalSize = estimateNbtWireBytes(itemTag);

        if (finalSize > MAX_PLAYER_FLESH_TAG_WIRE_BYTES) {
            CompoundTag emptyLoadout = new CompoundTag();
            emptyLoadout.m_128365_("absorbedParts", new ListTag());
            emptyLoadout.m_128365_("activeChimera", new CompoundTag());
            partsTag.m_128365_("ChimeraLoadoutState", emptyLoadout);
            itemTag.m_128365_(NBT_PARTS, partsTag);
            finalSize = estimateNbtWireBytes(itemTag);
            LOGGER.warn("[Chimerify] Player flesh payload exceeded budget even after trimming; dropped loadout payload (initial={} final={} limit={}).",
                    initialSize, finalSize, MAX_PLAYER_FLESH_TAG_WIRE_BYTES);
            return;
        }

        LOGGER.warn("[Chimerify] Trimmed oversized player flesh payload to stay within budget (initial={} final={} limit={} removedAbsorbed={} removedActive={}).",
                initialSize, finalSize, MAX_PLAYER_FLESH_TAG_WIRE_BYTES, removedAbsorbed, removedActive);
    }

    /**
     * Removes absorbed parts from the end of the list, i.e. the last added in
     * buildCompactPlayerLoadoutTag, one at a time. After each removal it writes the list back up
     * through loadout, parts and item tag so the next size estimate sees the change. Returns how
     * many parts were removed.
     */
    private static int trimAbsorbedUntilWithinBudget(CompoundTag itemTag, CompoundTag partsTag, CompoundTag loadoutTag) {
        ListTag absorbedParts = loadoutTag.m_128437_("absorbedParts", 10);
        int removed = 0;
        while (estimateNbtWireBytes(itemTag) > MAX_PLAYER_FLESH_TAG_WIRE_BYTES && !absorbedParts.isEmpty()) {
            absorbedParts.remove(absorbedParts.size() - 1);
            removed++;
            loadoutTag.m_128365_("absorbedParts", absorbedParts);
            partsTag.m_128365_("ChimeraLoadoutState", loadoutTag);
            itemTag.m_128365_(NBT_PARTS, partsTag);
        }
        return removed;
    }

    /**
     * Removes active slots in reverse key order until the tag fits or MIN_ACTIVE_PARTS_TO_KEEP
     * remain. Example: slots arm, head and tail sort to that order; tail goes first, then head,
     * and arm is always kept.
     */
    private static int trimActiveUntilWithinBudget(CompoundTag itemTag, CompoundTag partsTag, CompoundTag loadoutTag) {
        CompoundTag activeChimera = loadoutTag.m_128469_("activeChimera");
        List<String> activeKeys = new ArrayList<>(activeChimera.m_128431_());
        Collections.sort(activeKeys);

        int removed = 0;
        while (estimateNbtWireBytes(itemTag) > MAX_PLAYER_FLESH_TAG_WIRE_BYTES && activeKeys.size() > MIN_ACTIVE_PARTS_TO_KEEP) {
            String removeKey = activeKeys.remove(activeKeys.size() - 1);
            activeChimera.m_128473_(removeKey);
            removed++;
            loadoutTag.m_128365_("activeChimera", activeChimera);
            partsTag.m_128365_("ChimeraLoadoutState", loadoutTag);
            itemTag.m_128365_(NBT_PARTS, partsTag);
        }
        return removed;
    }

    /**
     * Measures size by actually serializing the tag into an unpooled buffer and counting the bytes
     * written. An empty or null tag counts as 0. A write that throws counts as Integer.MAX_VALUE,
     * which the callers treat as over budget. The buffer is released in every case.
     */
    private static int estimateNbtWireBytes(CompoundTag tag) {
        if (tag == null || tag.m_128456_()) return 0;
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            buffer.m_130079_(tag);
            return buffer.readableBytes();
        } catch (Exception ignored) {
            return Integer.MAX_VALUE;
        } finally {
            buffer.release();
        }
    }
}
