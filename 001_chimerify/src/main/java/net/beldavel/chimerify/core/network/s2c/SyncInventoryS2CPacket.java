/*
 * Carries a player's digestion queue, absorbed parts, incubating slot, flesh storage tag and
 * biomass from server to client. It travels either as a normal packet through encode, decode and
 * handle, or as one compound tag through toLargePayloadTag and fromLargePayloadTag for
 * LargePayloadTransport. The constructor turns the entry lists and slot into tags once, and both
 * wire formats are built from those tags. Each received packet is rebuilt through the same
 * constructor from freshly parsed entries. On the client, handleOnClient merges the received state
 * into the local capability, keeping the local loadout selections and the ability, humanity and
 * biome exposure sections.
 */
package net.beldavel.chimerify.core.network.s2c;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.beldavel.chimerify.core.data.DigestingEntry;
import net.beldavel.chimerify.core.data.IncubatingEntry;
import net.beldavel.chimerify.core.network.payload.LargePayloadTransport;
import net.beldavel.chimerify.core.network.payload.LargePayloadType;
import net.beldavel.chimerify.core.player.capability.ChimerifyData;
import net.beldavel.chimerify.core.player.capability.ChimerifyProvider;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class SyncInventoryS2CPacket {

    /**
     * Keys of the large-payload tag; toLargePayloadTag and fromLargePayloadTag must use the same
     * set.
     */
    private static final String TAG_DIGESTING = "digesting";
    private static final String TAG_ABSORBED  = "absorbed";
    private static final String TAG_HAS_INCUBATING = "hasIncubating";
    private static final String TAG_INCUBATING     = "incubating";
    private static final String TAG_FLESH_STORAGE = "fleshStorage";
    private static final String TAG_BIOMASS       = "biomass";

    /**
     * Pre-built tag forms of the constructor's arguments, written to the wire by encode and put
     * into the capability by handleOnClient, while the public fields below keep the object forms.
     */
    private final CompoundTag digestingQueueNBT;
    private final CompoundTag absorbedPartsNBT;

    private final CompoundTag incubatingSlotNBT;
    private final CompoundTag fleshStorageNBT;

    public final List<DigestingEntry> digestingQueue;
    public final List<ChimerifyPart> absorbedParts;

    public final IncubatingEntry incubatingSlot;
    public final CompoundTag fleshStorage;
    public final int biomass;

    /**
     * Builds every tag form eagerly, so digestingQueue and absorbedParts must be non-null or the
     * loops throw, while incubatingSlot and fleshStorage may be null. Each entry serialises itself
     * through its own toNBT.
     */
    public SyncInventoryS2CPacket(
            List<DigestingEntry> digestingQueue,
            List<ChimerifyPart> absorbedParts,
            IncubatingEntry incubatingSlot,
            CompoundTag fleshStorage,
            int biomass
    ) {
        this.digestingQueue = digestingQueue;
        this.absorbedParts = absorbedParts;

        this.incubatingSlot = incubatingSlot;
        // A null flesh storage becomes an empty tag, so fleshStorageNBT and handleOnClient can use
        // it without a null check.
        this.fleshStorage = fleshStorage != null ? fleshStorage.m_6426_() : new CompoundTag();
        this.biomass = biomass;

        // For example, a two-entry queue yields a tag whose "queue" list holds two compounds,
        // which decode and fromLargePayloadTag read back in the same order.
        this.digestingQueueNBT = new CompoundTag();
        ListTag dList = new ListTag();
        for (DigestingEntry e : digestingQueue) {
            dList.add(e.toNBT());
        }

        digestingQueueNBT.m_128365_("queue", dList);

        this.absorbedPartsNBT = new CompoundTag();
        ListTag pList = new ListTag();
        for (ChimerifyPart p : absorbedParts) {
            pList.add(p.toNBT());
        }
        absorbedPartsNBT.m_128365_("absorbedParts", pList);

        // Always assigned, even without an incubating entry; absence is marked only by the missing
        // "slot" key, which both readers check before calling IncubatingEntry.fromNBT.
        this.incubatingSlotNBT = new CompoundTag();
        if (incubatingSlot != null) {
            incubatingSlotNBT.m_128365_("slot", incubatingSlot.toNBT());
        }

        this.fleshStorageNBT = this.fleshStorage.m_6426_();
    }

    /* =======================
       SEND HELPERS
       ======================= */

    public static void sendToPlayerLarge(ServerPlayer player,
                                         List<DigestingEntry> digestingQueue,
                                         List<ChimerifyPart> absorbedParts,
                                         IncubatingEntry incubatingSlot,
                                         CompoundTag fleshStorage,
                                         int biomass) {
        // A null player sends nothing.
        if (player == null) {
            return;
        }
        SyncInventoryS2CPacket msg = new SyncInventoryS2CPacket(
                digestingQueue,
                absorbedParts,
                incubatingSlot,
                fleshStorage,
                biomass
        );
        // The whole packet travels as one tag built by toLargePayloadTag, the counterpart of
        // fromLargePayloadTag.
        LargePayloadTransport.sendToPlayer(
                player,
                LargePayloadType.SYNC_INVENTORY,
                msg.toLargePayloadTag()
        );
    }

    /**
     * Pulls every synced value from the given capability data and serialises its flesh storage to
     * a tag; a null player or null data sends nothing.
     */
    public static void sendToPlayerLarge(ServerPlayer player, ChimerifyData data) {
        if (player == null || data == null) {
            return;
        }

        sendToPlayerLarge(
                player,
                data.getDigestingQueue(),
                data.getAbsorbedParts(),
                data.getIncubatingSlot(),
                data.getFleshStorage().serializeNBT(),
                data.getBiomass()
        );
    }

    /**
     * Sends the inventory using the biomass currently stored in the player's capability.
     */
    public static void sendToPlayerLarge(ServerPlayer player,
                                         List<DigestingEntry> digestingQueue,
                                         List<ChimerifyPart> absorbedParts,
                                         IncubatingEntry incubatingSlot,
                                         CompoundTag fleshStorage) {
        if (player == null) {
            return;
        }

        // If the player has no capability attached, the lambda never runs and nothing is sent.
        player.getCapability(ChimerifyProvider.CHIMERA_DATA).ifPresent(data ->
                sendToPlayerLarge(
                        player,
                        digestingQueue,
                        absorbedParts,
                        incubatingSlot,
                        fleshStorage,
                        data.getBiomass()
                )
        );
    }

    /**
     * Assembles the large-payload tag from the pre-built tags under the TAG_ keys, with biomass
     * stored as an int.
     */
    public CompoundTag toLargePayloadTag() {
        CompoundTag payload = new CompoundTag();
        payload.m_128365_(TAG_DIGESTING, digestingQueueNBT.m_6426_());
        payload.m_128365_(TAG_ABSORBED, absorbedPartsNBT.m_6426_());
        // Because the constructor always assigns incubatingSlotNBT, this flag is written as true;
        // whether an entry exists is decided by the "slot" key inside.
        payload.m_128379_(TAG_HAS_INCUBATING, incubatingSlotNBT != null);
        if (incubatingSlotNBT != null) {
            payload.m_128365_(TAG_INCUBATING, incubatingSlotNBT.m_6426_());
        }
        payload.m_128365_(TAG_FLESH_STORAGE, fleshStorageNBT.m_6426_());
        payload.m_128405_(TAG_BIOMASS, biomass);
        return payload;
    }

    /**
     * Reverses toLargePayloadTag and returns null for a null payload, which handleLargePayload
     * treats as nothing to apply.
     */
    public static SyncInventoryS2CPacket fromLargePayloadTag(CompoundTag payload) {
        if (payload == null) {
            return null;
        }

        CompoundTag digestTag = payload.m_128469_(TAG_DIGESTING);
        CompoundTag absorbTag = payload.m_128469_(TAG_ABSORBED);
        // Without the flag the incubating tag stays null, giving a null incubating slot below.
        CompoundTag incubatingTag = payload.m_128471_(TAG_HAS_INCUBATING)
                ? payload.m_128469_(TAG_INCUBATING)
                : null;
        CompoundTag fleshStorage = payload.m_128469_(TAG_FLESH_STORAGE).m_6426_();
        int biomass = payload.m_128451_(TAG_BIOMASS);

        List<DigestingEntry> digesting = new ArrayList<>();
        List<ChimerifyPart> absorbed = new ArrayList<>();

        if (digestTag != null) {
            // Each list element is parsed back into its entry type in stored order.
            ListTag dList = digestTag.m_128437_("queue", 10);
            for (int i = 0; i < dList.size(); i++) {
                digesting.add(DigestingEntry.fromNBT(dList.m_128728_(i)));
            }
        }

        if (absorbTag != null) {
            ListTag pList = absorbTag.m_128437_("absorbedParts", 10);
            for (int i = 0; i < pList.size(); i++) {
                absorbed.add(ChimerifyPart.fromNBT(pList.m_128728_(i)));
            }
        }

        IncubatingEntry incubating =
                (incubatingTag != null && incubatingTag.m_128441_("slot"))
                        ? IncubatingEntry.fromNBT(incubatingTag.m_128469_("slot"))
                        : null;

        // Going back through the constructor rebuilds the tag forms from the parsed entries.
        return new SyncInventoryS2CPacket(digesting, absorbed, incubating, fleshStorage, biomass);
    }

    /* =======================
       NETWORK
       ======================= */

    public static void encode(SyncInventoryS2CPacket msg, FriendlyByteBuf buf) {

        // The write order here (digesting, absorbed, incubating flag and optional tag, flesh
        // storage, biomass) must match the read order in decode exactly, or every later field is
        // misread.
        buf.m_130079_(msg.digestingQueueNBT);
        buf.m_130079_(msg.absorbedPartsNBT);

        // ---- incubating ----
        buf.writeBoolean(msg.incubatingSlotNBT != null);
        if (msg.incubatingSlotNBT != null) {
            buf.m_130079_(msg.incubatingSlotNBT);
        }

        // ---- flesh storage ----
        buf.m_130079_(msg.fleshStorageNBT);
        // Biomass goes last as a plain int after all the tags.
        buf.writeInt(msg.biomass);
    }

    /**
     * Reads fields in encode's order; the incubating tag is read only when the preceding boolean
     * is true, mirroring encode.
     */
    public static SyncInventoryS2CPacket decode(FriendlyByteBuf buf) {

        CompoundTag digestTag = buf.m_130260_();
        CompoundTag absorbTag = buf.m_130260_();

        boolean hasIncubating = buf.readBoolean();
        CompoundTag incubatingTag = hasIncubating ? buf.m_130260_() : null;

        CompoundTag fleshStorage = buf.m_130260_();
        int biomass = buf.readInt();

        List<DigestingEntry> digesting = new ArrayList<>();
        List<ChimerifyPart> absorbed = new ArrayList<>();

        // A null tag read from the buffer leaves the list empty instead of failing.
        if (digestTag != null) {
            ListTag list = digestTag.m_128437_("queue", 10);
            for (int i = 0; i < list.size(); i++) {
                digesting.add(DigestingEntry.fromNBT(list.m_128728_(i)));
            }
        }

        if (absorbTag != null) {
            ListTag list = absorbTag.m_128437_("absorbedParts", 10);
            for (int i = 0; i < list.size(); i++) {
                absorbed.add(ChimerifyPart.fromNBT(list.m_128728_(i)));
            }
        }

        IncubatingEntry incubating =
                (incubatingTag != null && incubatingTag.m_128441_("slot"))
                        ? IncubatingEntry.fromNBT(incubatingTag.m_128469_("slot"))
                        : null;

        return new SyncInventoryS2CPacket(
                digesting,
                absorbed,
                incubating,
                fleshStorage,
                biomass
        );
    }

    /**
     * Marks the packet handled at once and defers the capability update through enqueueWork, so
     * handleOnClient runs on the main game thread rather than the network thread.
     */
    public static void handle(SyncInventoryS2CPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.setPacketHandled(true);
        ctx.enqueueWork(() -> handleOnClient(msg));
    }

    /**
     * Entry point for the large-payload route; unlike handle it calls handleOnClient directly, on
     * whichever thread invokes it.
     */
    public static void handleLargePayload(CompoundTag payload) {
        SyncInventoryS2CPacket msg = fromLargePayloadTag(payload);
        if (msg == null) {
            return;
        }
        handleOnClient(msg);
    }

    /**
     * Reached from both handle and handleLargePayload.
     */
    @OnlyIn(Dist.CLIENT)
    private static void handleOnClient(SyncInventoryS2CPacket msg) {
        // Without a local player the update is dropped.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }

        // Builds a full capability root tag and deserialises it in one call, so every section that
        // should survive must be put into root, either from the message or from the current data.
        player.getCapability(ChimerifyProvider.CHIMERA_DATA).ifPresent(data -> {
            CompoundTag root = new CompoundTag();
            // The constructor's tags go in directly under the section names the capability reads.
            root.m_128365_("DigestionState", msg.digestingQueueNBT);
            root.m_128365_("IncubationState", msg.incubatingSlotNBT);

            // Never clobber local loadout/humanity fields from remote sync-only payloads.
            CompoundTag loadoutNBT = msg.absorbedPartsNBT.m_6426_();
            // Takes the loadout section from a fresh serialisation of the local data; keys absent
            // there are simply not carried over.
            CompoundTag currentLoadout = data.serializeNBT().m_128469_("ChimeraLoadoutState");
            if (currentLoadout.m_128441_("activeChimera")) {
                loadoutNBT.m_128365_("activeChimera", currentLoadout.m_128423_("activeChimera").m_6426_());
            }
            if (currentLoadout.m_128441_("pendingChimera")) {
                loadoutNBT.m_128365_("pendingChimera", currentLoadout.m_128423_("pendingChimera").m_6426_());
            }
            // Both flags are always written; when missing locally they read as false.
            loadoutNBT.m_128379_(
                    "pendingChimeraRequested",
                    currentLoadout.m_128471_("pendingChimeraRequested")
            );
            loadoutNBT.m_128379_(
                    "pendingRespawnStarterKit",
                    currentLoadout.m_128471_("pendingRespawnStarterKit")
            );
            // The resulting loadout is the received absorbed-parts list plus the local selections
            // and flags.
            root.m_128365_("ChimeraLoadoutState", loadoutNBT);

            // Biomass is wrapped in its own tag under "biomass" inside BiomassState.
            root.m_128365_("FleshStorageState", msg.fleshStorage.m_6426_());
            CompoundTag biomassTag = new CompoundTag();
            biomassTag.m_128405_("biomass", msg.biomass);
            root.m_128365_("BiomassState", biomassTag);

            // These three sections are not in the packet, so copying them from the current state
            // keeps their local values in root.
            CompoundTag currentGlobal = data.serializeNBT();
            if (currentGlobal.m_128441_("AbilityState")) {
                root.m_128365_("AbilityState", currentGlobal.m_128423_("AbilityState").m_6426_());
            }
            if (currentGlobal.m_128441_("HumanityState")) {
                root.m_128365_("HumanityState", currentGlobal.m_128423_("HumanityState").m_6426_());
            }
            if (currentGlobal.m_128441_("BiomeExposureState")) {
                root.m_128365_("BiomeExposureState", currentGlobal.m_128423_("BiomeExposureState").m_6426_());
            }

            // Applied last, once root holds every section.
            data.deserializeNBT(root);
        });
    }
}
