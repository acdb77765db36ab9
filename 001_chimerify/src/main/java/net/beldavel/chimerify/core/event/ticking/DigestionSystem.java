/*
 * Forwards server-side player events to the digestion logic. End-of-tick updates go to
 * DigestionTickHandler.handle, and damage dealt to a player goes to
 * DigestionDamagePenaltyService.handleDamage. Both paths run only while the player's capability
 * data has a non-empty digesting queue. The two service objects are single static instances shared
 * by every player, so any state they keep is shared across players.
 */
package net.beldavel.chimerify.core.event.ticking;

import net.beldavel.chimerify.core.gameplay.digestion.DigestionDamagePenaltyService;
import net.beldavel.chimerify.core.gameplay.digestion.DigestionTickHandler;
import net.beldavel.chimerify.core.player.capability.ChimerifyData;
import net.beldavel.chimerify.core.player.capability.ChimerifyProvider;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "chimerify_core", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DigestionSystem {

    private static final DigestionTickHandler TICK_HANDLER = new DigestionTickHandler();
    private static final DigestionDamagePenaltyService DAMAGE_PENALTY_SERVICE = new DigestionDamagePenaltyService();

    private DigestionSystem() {}

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // PlayerTickEvent fires for both phases on both logical sides, so without this filter the
        // handler would run up to four times per tick.
        if (event.phase != TickEvent.Phase.END || event.side != LogicalSide.SERVER) return;
        if (!(event.player instanceof ServerPlayer player)) return;

        player.getCapability(ChimerifyProvider.CHIMERA_DATA).ifPresent((ChimerifyData data) -> {
            // An empty queue means there is nothing to digest, so the handler is skipped entirely.
            if (data.getDigestingQueue().isEmpty()) return;
            TICK_HANDLER.handle(player, data);
        });
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        // If an earlier listener cancelled the damage, it is not treated as a hit.
        if (event.isCanceled()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        float amount = event.getAmount();
        // Zero or negative amounts are ignored, so only real damage reaches the penalty service.
        if (amount <= 0f) return;

        player.getCapability(ChimerifyProvider.CHIMERA_DATA).ifPresent((ChimerifyData data) -> {
            if (data.getDigestingQueue().isEmpty()) return;
            DAMAGE_PENALTY_SERVICE.handleDamage(player, data, amount);
        });
    }
}
