/*
 * Sends the server's runtime configuration values to the client as one tag and applies them there
 * through ChimerifyConfig.applyServerRuntimeValues. encode writes the values' toNbt tag, decode
 * rebuilds them with fromNbt, and handle runs the update through the work queue.
 */
package net.beldavel.chimerify.core.network.s2c;

import java.util.function.Supplier;

import net.beldavel.chimerify.core.config.ChimerifyConfig;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class SyncRuntimeConfigS2CPacket {

    private final ChimerifyConfig.RuntimeValues runtimeValues;

    public SyncRuntimeConfigS2CPacket(ChimerifyConfig.RuntimeValues runtimeValues) {
        this.runtimeValues = runtimeValues;
    }

    public static void encode(SyncRuntimeConfigS2CPacket msg, FriendlyByteBuf buf) {
        buf.m_130079_(msg.runtimeValues.toNbt());
    }

    public static SyncRuntimeConfigS2CPacket decode(FriendlyByteBuf buf) {
        return new SyncRuntimeConfigS2CPacket(
                ChimerifyConfig.RuntimeValues.fromNbt(buf.m_130260_())
        );
    }

    /**
     * The update is queued through enqueueWork and applied only when the reception side is the
     * client, so a server receiving this packet does nothing.
     */
    public static void handle(SyncRuntimeConfigS2CPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.setPacketHandled(true);

        ctx.enqueueWork(() -> {
            if (ctx.getDirection().getReceptionSide().isClient()) {
                handleOnClient(msg);
            }
        });
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleOnClient(SyncRuntimeConfigS2CPacket msg) {
        ChimerifyConfig.applyServerRuntimeValues(msg.runtimeValues);
    }
}
