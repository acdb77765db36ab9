/*
 * Sends one player's active chimera, a map from slot name to part plus a selected head index, from
 * server to client. It goes either as a normal channel message or as a single tag through
 * LargePayloadTransport. Both routes carry the owner UUID, head index and part tag and end in
 * handleOnClient. That method rebuilds the part map, applies it to the owner's capability when
 * that player can be found, updates ClientChimerifyCache and rebuilds the owner's chimera runtime.
 */
package net.beldavel.chimerify.core.network.s2c;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.beldavel.chimerify.core.client.ClientChimerifyCache;
import net.beldavel.chimerify.core.common.chimera.runtime.ChimeraRuntimeManager;
import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.beldavel.chimerify.core.network.payload.LargePayloadTransport;
import net.beldavel.chimerify.core.network.payload.LargePayloadType;
import net.beldavel.chimerify.core.player.capability.ChimerifyProvider;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class SyncActiveChimeraS2CPacket {
    /**
     * These key names are shared by toLargePayloadTag and fromLargePayloadTag, so both must agree.
     */
    private static final String TAG_OWNER = "owner";
    private static final String TAG_ACTIVE = "active";
    private static final String TAG_HEAD_INDEX = "head_index";


    private final UUID ownerUUID;
    private final int selectedHeadIndex;
    private final CompoundTag activeChimeraTag;

    public SyncActiveChimeraS2CPacket(UUID ownerUUID, int selectedHeadIndex, Map<String, ChimerifyPart> activeChimera) {
        this.ownerUUID = ownerUUID;
        this.selectedHeadIndex = selectedHeadIndex;
        this.activeChimeraTag = new CompoundTag();

        // Each part is stored under its slot name as its own sub-tag, giving the client one
        // sub-tag per slot.
        activeChimera.forEach((slot, part) ->
                this.activeChimeraTag.m_128365_(slot, part.toNBT())
        );
    }

    // Constructor utilizado al recibir el paquete
    public SyncActiveChimeraS2CPacket(UUID ownerUUID, int selectedHeadIndex, CompoundTag activeChimeraTag) {
        this.ownerUUID = ownerUUID;
        this.selectedHeadIndex = selectedHeadIndex;
        this.activeChimeraTag = activeChimeraTag;
    }

    /**
     * Sends only to the given player; a null player means nothing is sent.
     */
    public static void sendToPlayerLarge(ServerPlayer player, UUID ownerUUID, int headIndex, Map<String, ChimerifyPart> activeChimera) {
        if (player == null) {
            return;
        }

        SyncActiveChimeraS2CPacket msg = new SyncActiveChimeraS2CPacket(ownerUUID, headIndex, activeChimera);
        LargePayloadTransport.sendToPlayer(player, LargePayloadType.SYNC_ACTIVE_CHIMERA, msg.toLargePayloadTag());
    }

    /**
     * Sends to the owner and to players tracking them, so other clients see the same parts.
     */
    public static void sendToTrackingAndSelfLarge(ServerPlayer owner, UUID ownerUUID, int headIndex, Map<String, ChimerifyPart> activeChimera) {
        if (owner == null) {
            return;
        }

        SyncActiveChimeraS2CPacket msg = new SyncActiveChimeraS2CPacket(ownerUUID, headIndex, activeChimera);
        LargePayloadTransport.sendToTrackingAndSelf(owner, LargePayloadType.SYNC_ACTIVE_CHIMERA, msg.toLargePayloadTag());
    }

    public CompoundTag toLargePayloadTag() {
        CompoundTag payload = new CompoundTag();
        payload.m_128362_(TAG_OWNER, this.ownerUUID);
        payload.m_128405_(TAG_HEAD_INDEX, this.selectedHeadIndex);
        // A null part tag is written as an empty tag, so the active key is always present.
        payload.m_128365_(TAG_ACTIVE, this.activeChimeraTag != null ? this.activeChimeraTag : new CompoundTag());
        return payload;
    }

    public static SyncActiveChimeraS2CPacket fromLargePayloadTag(CompoundTag payload) {
        // Without an owner UUID the payload cannot be tied to a player, so this returns null and
        // handleLargePayload ignores it.
        if (payload == null || !payload.m_128403_(TAG_OWNER)) {
            return null;
        }

        UUID owner = payload.m_128342_(TAG_OWNER);
        CompoundTag active = payload.m_128469_(TAG_ACTIVE);
        int headIndex = payload.m_128451_(TAG_HEAD_INDEX);
        return new SyncActiveChimeraS2CPacket(owner, headIndex, active != null ? active : new CompoundTag());
    }

    public static void encode(SyncActiveChimeraS2CPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.ownerUUID);
        buf.writeInt(msg.selectedHeadIndex);
        buf.m_130079_(msg.activeChimeraTag);

    }

    public static SyncActiveChimeraS2CPacket decode(FriendlyByteBuf buf) {
        UUID uuid = buf.m_130259_();
        int headIndex = buf.readInt();
        CompoundTag chimeraTag = buf.m_130260_();
        return new SyncActiveChimeraS2CPacket(uuid, headIndex, chimeraTag != null ? chimeraTag : new CompoundTag());
    }

    public static void handle(SyncActiveChimeraS2CPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.setPacketHandled(true);

        ctx.enqueueWork(() -> {
            if (ctx.getDirection().getReceptionSide().isClient()) {
                handleOnClient(msg);
            }
        });
    }

    public static void handleLargePayload(CompoundTag payload) {
        SyncActiveChimeraS2CPacket msg = fromLargePayloadTag(payload);
        if (msg == null) {
            return;
        }

        // Unlike handle, this calls handleOnClient directly, without queuing work or checking the
        // reception side.
        handleOnClient(msg);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleOnClient(SyncActiveChimeraS2CPacket msg) {
        Map<String, ChimerifyPart> parts = new HashMap<>();
        // Each sub-tag is rebuilt into a part under the same slot name; an empty part tag gives an
        // empty map.
        for (String key : msg.activeChimeraTag.m_128431_()) {
            parts.put(key, ChimerifyPart.fromNBT(msg.activeChimeraTag.m_128469_(key)));
        }

        Player localPlayer = Minecraft.m_91087_().f_91074_;
        // Looks up the owner among the players in the client level, who may not be the local
        // player. With no level loaded, the owner is null.
        Player ownerPlayer = Minecraft.m_91087_().f_91073_ != null ? Minecraft.m_91087_().f_91073_.m_46003_(msg.ownerUUID) : null;
        Player capabilityTarget = ownerPlayer != null ? ownerPlayer : localPlayer;

        // When the owner is not found, the fallback to the local player only applies if the local
        // player is the owner. This way, another player's data never lands on the local player's
        // capability.
        if (capabilityTarget != null && capabilityTarget.m_20148_().equals(msg.ownerUUID)) {
            capabilityTarget.getCapability(ChimerifyProvider.CHIMERA_DATA).ifPresent(cap -> {
                cap.applyActiveChimeraFromSync(parts);
                cap.setSelectedHeadIndex(msg.selectedHeadIndex);
            });
        }

        // The cache is updated whether or not a player entity was found, so data for a player who
        // is not loaded is still passed on, keyed by UUID.
        ClientChimerifyCache.updatePlayer(msg.ownerUUID, msg.selectedHeadIndex, parts);

        // The runtime is rebuilt for the owner entity if it is loaded. Otherwise it is rebuilt for
        // the local player, but only when the local player is the owner; failing both, nothing is
        // rebuilt.
        if (ownerPlayer != null) {
            ChimeraRuntimeManager.rebuildRuntime(ownerPlayer);
        } else if (localPlayer != null && localPlayer.m_20148_().equals(msg.ownerUUID)) {
            ChimeraRuntimeManager.rebuildRuntime(localPlayer);
        }
    }
}
