/*
 * Sends the client's chimera layout, a map of named parts plus ability bindings keyed by integer
 * slot, to the server to be applied by ApplyChimeraService. On the client each part is reduced to
 * a PartPlacementSnapshot tag and each binding to a string-keyed entry, so the whole message is
 * two CompoundTags. It can travel as an ordinary packet through encode, decode and handle, or as a
 * chunked large payload through sendToServerLarge and handleLargePayload. Both routes end in
 * process, which rebuilds the two maps and calls the service.
 */
package net.beldavel.chimerify.core.network.c2s;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.beldavel.chimerify.core.gameplay.chimera.ApplyChimeraService;
import net.beldavel.chimerify.core.gameplay.chimera.PartPlacementSnapshot;
import net.beldavel.chimerify.core.network.payload.LargePayloadTransport;
import net.beldavel.chimerify.core.network.payload.LargePayloadType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ApplyChimeraC2SPacket {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String TAG_PARTS = "parts";
    private static final String TAG_BINDINGS = "bindings";

    /**
     * Keyed by the client's part name, with each value a snapshot tag.
     */
    private final CompoundTag partsTag;
    /**
     * Binding slot numbers are stored as decimal string keys, since tag keys are strings.
     */
    private final CompoundTag bindingsTag;
    private static final ApplyChimeraService SERVICE = new ApplyChimeraService();

    // Stores a compact placement snapshot of each part
    public ApplyChimeraC2SPacket(Map<String, ChimerifyPart> parts, Map<Integer, String> bindings) {
        this.partsTag = new CompoundTag();
        if (parts != null) {
            for (Map.Entry<String, ChimerifyPart> e : parts.entrySet()) {
                // Null entries, keys or values are skipped, and a part for which fromPart returns
                // null is left out, so the server simply never sees that part name.
                if (e == null || e.getKey() == null || e.getValue() == null) {
                    continue;
                }
                PartPlacementSnapshot snapshot = PartPlacementSnapshot.fromPart(e.getValue());
                if (snapshot != null) {
                    partsTag.m_128365_(e.getKey(), snapshot.toTag());
                }
            }
        }

        this.bindingsTag = new CompoundTag();
        if (bindings != null) {
            // Slot 3 bound to "dash" becomes the key "3" with value "dash"; process turns "3" back
            // into 3 with Integer.parseInt.
            bindings.forEach((k, v) -> bindingsTag.m_128359_(String.valueOf(k), v));
        }
    }

    private ApplyChimeraC2SPacket(CompoundTag partsTag, CompoundTag bindingsTag) {
        // Null tags become empty ones, so process can iterate both without further checks.
        this.partsTag = partsTag != null ? partsTag : new CompoundTag();
        this.bindingsTag = bindingsTag != null ? bindingsTag : new CompoundTag();
    }

    public static void sendToServerLarge(Map<String, ChimerifyPart> parts, Map<Integer, String> bindings) {
        ApplyChimeraC2SPacket msg = new ApplyChimeraC2SPacket(parts, bindings);
        // Instead of sending this packet directly, the two tags are wrapped into one payload and
        // handed to LargePayloadTransport under APPLY_CHIMERA, which carries it as
        // LargePayloadChunkC2SPacket pieces.
        LargePayloadTransport.sendToServer(LargePayloadType.APPLY_CHIMERA, msg.toLargePayloadTag());
    }

    /**
     * The "parts" and "bindings" keys written here are the ones fromLargePayloadTag reads back, so
     * the two methods must change together.
     */
    public CompoundTag toLargePayloadTag() {
        CompoundTag payload = new CompoundTag();
        payload.m_128365_(TAG_PARTS, partsTag != null ? partsTag : new CompoundTag());
        payload.m_128365_(TAG_BINDINGS, bindingsTag != null ? bindingsTag : new CompoundTag());
        return payload;
    }

    public static ApplyChimeraC2SPacket fromLargePayloadTag(CompoundTag payload) {
        // A null payload yields null, which handleLargePayload treats as nothing to apply.
        if (payload == null) {
            return null;
        }
        return new ApplyChimeraC2SPacket(
                payload.m_128469_(TAG_PARTS),
                payload.m_128469_(TAG_BINDINGS)
        );
    }

    /**
     * Parts are written before bindings, and decode reads them in that same order.
     */
    public static void encode(ApplyChimeraC2SPacket msg, FriendlyByteBuf buf) {
        buf.m_130079_(msg.partsTag);
        buf.m_130079_(msg.bindingsTag);
    }

    public static ApplyChimeraC2SPacket decode(FriendlyByteBuf buf) {
        CompoundTag parts = buf.m_130260_();
        CompoundTag bindings = buf.m_130260_();
        return new ApplyChimeraC2SPacket(parts, bindings);
    }

    public static void handle(ApplyChimeraC2SPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.setPacketHandled(true);
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();
            if (sender == null) return;
            process(sender, msg);
        });
    }

    /**
     * Unlike handle, this method does not call enqueueWork, so process runs on whatever thread its
     * caller uses.
     */
    public static void handleLargePayload(ServerPlayer sender, CompoundTag payload) {
        if (sender == null) {
            return;
        }
        ApplyChimeraC2SPacket msg = fromLargePayloadTag(payload);
        if (msg == null) {
            return;
        }
        process(sender, msg);
    }

    private static void process(ServerPlayer sender, ApplyChimeraC2SPacket msg) {
        if (sender == null || msg == null) {
            return;
        }

        // Deserialize parts from compact snapshots
        Map<String, PartPlacementSnapshot> parts = new HashMap<>();
        if (msg.partsTag != null) {
            // A tag that fromTag cannot turn into a snapshot is dropped, and the remaining parts
            // are still applied.
            for (String key : msg.partsTag.m_128431_()) {
                PartPlacementSnapshot snapshot = PartPlacementSnapshot.fromTag(msg.partsTag.m_128469_(key));
                if (snapshot != null) {
                    parts.put(key, snapshot);
                }
            }
        }

        // Deserialize bindings
        Map<Integer, String> bindings = new HashMap<>();
        if (msg.bindingsTag != null) {
            for (String key : msg.bindingsTag.m_128431_()) {
                try {
                    // A non-numeric key such as "x" throws here and is logged and skipped, while
                    // the other bindings are kept.
                    bindings.put(Integer.parseInt(key), msg.bindingsTag.m_128461_(key));
                } catch (NumberFormatException ex) {
                    LOGGER.debug("[Chimerify] Ignoring malformed ability binding key '{}'", key, ex);
                }
            }
        }

        SERVICE.apply(sender, parts, bindings);
    }
}
