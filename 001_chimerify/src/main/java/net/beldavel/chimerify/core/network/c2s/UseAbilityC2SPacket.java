/*
 * Lets a client ask the server to run the ability bound to a numbered slot. On the server thread,
 * the sender's capability data is checked. Nothing runs while an incubation slot is set or when
 * the slot has no binding; otherwise the bound ability id goes to AbilityExecutionService.
 */
package net.beldavel.chimerify.core.network.c2s;

import java.util.function.Supplier;

import net.beldavel.chimerify.core.ability.runtime.AbilityExecutionService;
import net.beldavel.chimerify.core.player.capability.ChimerifyData;
import net.beldavel.chimerify.core.player.capability.ChimerifyProvider;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class UseAbilityC2SPacket {
    /**
     * Key into the player's ability bindings; any int is accepted on decode and is only checked
     * against that map.
     */
    private final int abilitySlot;

    public UseAbilityC2SPacket(int abilitySlot) {
        this.abilitySlot = abilitySlot;
    }

    public static void encode(UseAbilityC2SPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.abilitySlot);
    }

    public static UseAbilityC2SPacket decode(FriendlyByteBuf buf) {
        return new UseAbilityC2SPacket(buf.readInt());
    }

    /**
     * The work is queued, so the capability reads and the ability run happen off the network
     * thread; a missing sender or missing capability ends it silently.
     */
    public static void handle(UseAbilityC2SPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.setPacketHandled(true);
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();
            if (sender == null) {
                return;
            }
            sender.getCapability(ChimerifyProvider.CHIMERA_DATA).ifPresent(data -> {
                // Any non-null incubating slot blocks every ability use.
                if (data.getIncubatingSlot() != null) {
                    return;
                }
                // Checking the key first separates "unbound" from the bound id passed on the next
                // lines; an unbound slot does nothing.
                if (!data.getAbilityBindings().containsKey(msg.abilitySlot)) {
                    return;
                }
                String abilityId = data.getAbilityBindings().get(msg.abilitySlot);
                AbilityExecutionService.executeBoundAbility(sender, data, msg.abilitySlot, abilityId);
            });
        });
    }
}
