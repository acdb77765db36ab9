/*
 * Warns the local player about an incubation problem. The server sends one WarningType, and the
 * client shows a localized colored message and plays a matching sound. handle only queues
 * handleOnClient on the main thread, where the client classes are used.
 */
package net.beldavel.chimerify.core.network.s2c;

import java.util.function.Supplier;

import net.beldavel.chimerify.core.localization.ChimerifyLang;
import net.beldavel.chimerify.core.registry.sound.ModSounds;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class IncubationWarningS2CPacket {

    private final WarningType warningType;

    public enum WarningType {
        RANGE_BREACH,
        BIOME_INFECTION_SOON
    }

    public IncubationWarningS2CPacket(WarningType warningType) {
        this.warningType = warningType;
    }

    // === Encode ===
    public static void encode(IncubationWarningS2CPacket msg, FriendlyByteBuf buf) {
        buf.m_130068_(msg.warningType);
    }

    // === Decode ===
    public static IncubationWarningS2CPacket decode(FriendlyByteBuf buf) {
        return new IncubationWarningS2CPacket(buf.m_130066_(WarningType.class));
    }

    // === Handle ===
    public static void handle(IncubationWarningS2CPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.setPacketHandled(true);

        // All client-class access stays inside handleOnClient, which carries the client-only
        // annotation.
        ctx.enqueueWork(() -> handleOnClient(msg));
    }

    // === Client-only handler to avoid server class-loading ===
    @OnlyIn(Dist.CLIENT)
    private static void handleOnClient(IncubationWarningS2CPacket msg) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // If no local player is set, the warning is dropped.
        if (player == null) return;

        Component text;

        // RANGE_BREACH gets red text and the fail sound. Every other type (currently only
        // BIOME_INFECTION_SOON) gets yellow text and the infection sound, so any new WarningType
        // would land in the else branch.
        if (msg.warningType == WarningType.RANGE_BREACH) {
            text = ChimerifyLang.tr("message.warning.range_breach")
                    .m_130940_(ChatFormatting.RED);
            player.m_5496_(ModSounds.INCUBATION_FAIL.get(), 1.0f, 1.0f);
        } else {
            text = ChimerifyLang.tr("message.warning.biome_infection_soon")
                    .m_130940_(ChatFormatting.YELLOW);
            player.m_5496_(ModSounds.BIOME_INFECTION_START.get(), 1.0f, 1.0f);
        }

        player.m_5661_(text, true);
    }
}
