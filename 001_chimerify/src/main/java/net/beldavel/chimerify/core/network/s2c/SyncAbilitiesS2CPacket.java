/*
 * Carries a player's ability bindings, a map from slot number to string, from server to client as
 * one compound tag. On the client it stores them in the local player's chimera capability.
 */
package net.beldavel.chimerify.core.network.s2c;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.beldavel.chimerify.core.player.capability.ChimerifyProvider;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class SyncAbilitiesS2CPacket {
    private final CompoundTag bindingsTag;

    public SyncAbilitiesS2CPacket(Map<Integer, String> bindings) {
        this.bindingsTag = new CompoundTag();
        // Slot numbers become string keys because tag keys are strings; the client parses them
        // back to integers.
        bindings.forEach((key, val) -> this.bindingsTag.m_128359_(String.valueOf(key), val));
    }

    public SyncAbilitiesS2CPacket(CompoundTag bindingsTag) {
        this.bindingsTag = bindingsTag;
    }

    public static void encode(SyncAbilitiesS2CPacket msg, FriendlyByteBuf buf) {
        buf.m_130079_(msg.bindingsTag);
    }

    public static SyncAbilitiesS2CPacket decode(FriendlyByteBuf buf) {
        CompoundTag tag = buf.m_130260_();
        // A missing tag is replaced with an empty one, so the client then sets an empty binding
        // map.
        return new SyncAbilitiesS2CPacket(tag != null ? tag : new CompoundTag());
    }

    public static void handle(SyncAbilitiesS2CPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.setPacketHandled(true);
        ctx.enqueueWork(() -> {
            // The work is queued, and it only calls the client-only method when the message is
            // received on the client side.
            if (ctx.getDirection().getReceptionSide().isClient()) {
                handleOnClient(msg);
            }
        });
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleOnClient(SyncAbilitiesS2CPacket msg) {
        Map<Integer, String> bindings = new HashMap<>();
        for (String key : msg.bindingsTag.m_128431_()) {
            try {
                // Keys that are not whole numbers are skipped rather than failing the whole sync;
                // a key such as "2" maps to slot 2.
                int slot = Integer.parseInt(key);
                bindings.put(slot, msg.bindingsTag.m_128461_(key));
            } catch (NumberFormatException ignored) {}
        }
        
        // Bindings always go to the local player; if no player is loaded yet, they are dropped.
        Player player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            player.getCapability(ChimerifyProvider.CHIMERA_DATA).ifPresent(cap -> {
                cap.setAbilityBindings(bindings);
            });
        }
    }
}
