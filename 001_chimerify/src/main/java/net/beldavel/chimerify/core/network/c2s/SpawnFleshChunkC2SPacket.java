/*
 * Carries a request to finish a pending flesh extraction from client to server, identified by an
 * entity id and an extraction token, with part data as a tag. It travels either as a normal packet
 * through encode/decode and handle, or as a tag through sendToServerLarge, fromLargePayloadTag and
 * handleLargePayload. Both routes end in process, which hands the three values to one shared
 * GetFleshService.
 */
package net.beldavel.chimerify.core.network.c2s;

import java.util.function.Supplier;

import net.beldavel.chimerify.core.gameplay.digestion.GetFleshService;
import net.beldavel.chimerify.core.network.payload.LargePayloadTransport;
import net.beldavel.chimerify.core.network.payload.LargePayloadType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class SpawnFleshChunkC2SPacket {
    private static final String TAG_ENTITY_ID = "entityId";
    private static final String TAG_EXTRACTION_TOKEN = "extractionToken";
    private static final String TAG_PARTS = "parts";
    /**
     * One service instance is shared by every packet and by both the normal and the large-payload
     * route.
     */
    private static final GetFleshService SERVICE = new GetFleshService();

    private final int entityId;
    private final long extractionToken;
    private final CompoundTag partsNBT;

    /**
     * A null parts tag becomes an empty tag, so encode, toLargePayloadTag and the service never
     * receive null parts.
     */
    public SpawnFleshChunkC2SPacket(int entityId, long extractionToken, CompoundTag partsNBT) {
        this.entityId = entityId;
        this.extractionToken = extractionToken;
        this.partsNBT = partsNBT != null
                ? partsNBT
                : new CompoundTag();
    }

    /**
     * A null message sends nothing; otherwise the tag built by toLargePayloadTag goes out under
     * the SPAWN_FLESH type, and the receiving side reads it back with fromLargePayloadTag.
     */
    public static void sendToServerLarge(SpawnFleshChunkC2SPacket msg) {
        if (msg == null) return;
        LargePayloadTransport.sendToServer(
                LargePayloadType.SPAWN_FLESH,
                msg.toLargePayloadTag()
        );
    }

    /**
     * Puts the three fields into a new tag under the TAG_ constants; fromLargePayloadTag reads the
     * same keys, so renaming a key must change both.
     */
    public CompoundTag toLargePayloadTag() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_(TAG_ENTITY_ID, entityId);
        tag.m_128356_(TAG_EXTRACTION_TOKEN, extractionToken);
        tag.m_128365_(TAG_PARTS, partsNBT);
        return tag;
    }

    /**
     * A null tag gives null, which handleLargePayload treats as a dropped request.
     */
    public static SpawnFleshChunkC2SPacket fromLargePayloadTag(CompoundTag tag) {
        if (tag == null) return null;
        return new SpawnFleshChunkC2SPacket(
                tag.m_128451_(TAG_ENTITY_ID),
                tag.m_128454_(TAG_EXTRACTION_TOKEN),
                tag.m_128469_(TAG_PARTS)
        );
    }

    /**
     * The field order here must match decode: int, then long, then the tag.
     */
    public static void encode(SpawnFleshChunkC2SPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.entityId);
        buf.writeLong(msg.extractionToken);
        buf.m_130079_(msg.partsNBT);
    }

    public static SpawnFleshChunkC2SPacket decode(FriendlyByteBuf buf) {
        return new SpawnFleshChunkC2SPacket(
                buf.readInt(),
                buf.readLong(),
                buf.m_130260_()
        );
    }

    /**
     * The packet is marked handled at once, and the work is queued rather than run on the network
     * thread; a message with no sender is dropped.
     */
    public static void handle(SpawnFleshChunkC2SPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.setPacketHandled(true);
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();
            if (sender == null) return;
            process(sender, msg);
        });
    }

    /**
     * Unlike handle, this calls process directly without enqueueWork, so the caller decides which
     * thread it runs on.
     */
    public static void handleLargePayload(ServerPlayer sender, CompoundTag payload) {
        if (sender == null) return;
        SpawnFleshChunkC2SPacket msg = fromLargePayloadTag(payload);
        if (msg == null) return;
        process(sender, msg);
    }

    private static void process(ServerPlayer sender, SpawnFleshChunkC2SPacket msg) {
        if (msg == null) return;
        SERVICE.consumePendingExtraction(
                sender,
                msg.entityId,
                msg.extractionToken,
                msg.partsNBT
        );
    }
}
