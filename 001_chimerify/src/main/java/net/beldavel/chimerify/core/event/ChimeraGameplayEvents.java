/*
 * Changes player jumping, falling, sprint-related ticking and mining from the active Chimera
 * loadout in the ChimerifyData capability. Jump, fall and tick share resolveLegMetrics, which
 * reduces the loadout to a leg count and an average leg size through ChimeraPartStatService.
 * Mining uses a separate limb count. A player without the capability or with an empty loadout
 * counts as zero legs and zero limbs, which gives the strongest jump and mining penalties rather
 * than normal behavior.
 */
package net.beldavel.chimerify.core.event;

import java.util.Map;

import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.beldavel.chimerify.core.gameplay.chimera.ChimeraPartStatService;
import net.beldavel.chimerify.core.player.capability.ChimerifyData;
import net.beldavel.chimerify.core.player.capability.ChimerifyProvider;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "chimerify_core", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ChimeraGameplayEvents {
    private ChimeraGameplayEvents() {
    }

    @SubscribeEvent
    public static void onLivingJump(LivingEvent.LivingJumpEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.m_9236_().m_5776_()) return;

        LegMetrics legs = resolveLegMetrics(player);
        // With zero legs, only 12% of the second component of the m_20184_ vector is kept, so 0.5
        // becomes 0.06, and the other components are untouched. A single leg keeps 45% instead.
        // Both cases return before the size bonus.
        if (legs.legCount <= 0) {
            player.m_20334_(
                    player.m_20184_().f_82479_,
                    player.m_20184_().f_82480_ * 0.12D,
                    player.m_20184_().f_82481_
            );
            player.f_19864_ = true;
            return;
        }

        if (legs.legCount == 1) {
            player.m_20334_(
                    player.m_20184_().f_82479_,
                    player.m_20184_().f_82480_ * 0.45D,
                    player.m_20184_().f_82481_
            );
            player.f_19864_ = true;
            return;
        }

        // Two or more legs add (averageLegSize - 0.8) * 0.08, with -0.02 and 0.18 passed to
        // Mth.m_14008_ as bounds. An average size of 1.3 adds 0.04, while exactly 0.8 gives zero
        // and the threshold below skips the update.
        double bodyJumpBonus = Mth.m_14008_((legs.averageLegSize - 0.8f) * 0.08D, -0.02D, 0.18D);
        if (Math.abs(bodyJumpBonus) > 0.0001D) {
            player.m_20256_(player.m_20184_().m_82520_(0.0D, bodyJumpBonus, 0.0D));
            player.f_19864_ = true;
        }
    }

    @SubscribeEvent
    public static void onLivingFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.m_9236_().m_5776_()) return;

        LegMetrics legs = resolveLegMetrics(player);
        if (legs.legCount <= 0) return;

        // Bigger legs and legs beyond two each shorten the fall. Four legs averaging 1.1 give 0.06
        // + 0.08 = 0.14, so a 10-block fall counts as 8.6. Two legs of size 0.6 or less give
        // nothing and return early.
        double reduction = Mth.m_14008_(
                ((legs.averageLegSize - 0.6f) * 0.12D) + ((legs.legCount - 2) * 0.04D),
                0.0D,
                0.35D
        );

        if (reduction <= 0.0D) return;

        event.setDistance((float) (event.getDistance() * (1.0D - reduction)));
    }

    @SubscribeEvent
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        Player player = event.getEntity();
        if (player == null) return;

        // Unlike the other handlers, this one has no side or ServerPlayer check. Counts 0 to 3 get
        // fixed multipliers, and any other count, such as 4 or more, gets 1.22. The multiplier
        // scales whatever speed earlier handlers left, and the result is kept at zero or above.
        int limbCount = resolveLimbCount(player);
        float multiplier = switch (limbCount) {
            case 0 -> 0.25f;
            case 1 -> 0.65f;
            case 2 -> 1.0f;
            case 3 -> 1.12f;
            default -> 1.22f;
        };

        event.setNewSpeed(Math.max(0f, event.getNewSpeed() * multiplier));
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (event.side != LogicalSide.SERVER) return;
        if (!(event.player instanceof ServerPlayer player)) return;

        int legCount = resolveLegMetrics(player).legCount;
        // Runs at the END phase of each server tick. For players with one or no legs, this call is
        // reapplied on every tick in which m_20142_() reports true.
        if (legCount <= 1 && player.m_20142_()) {
            player.m_6858_(false);
        }
    }

    /**
     * Returns 0 when the capability is absent; the limb count is counted separately from the leg
     * metrics.
     */
    private static int resolveLimbCount(Player player) {
        if (player == null) return 0;
        return player.getCapability(ChimerifyProvider.CHIMERA_DATA)
                .map((ChimerifyData data) -> ChimeraPartStatService.countLimbs(data.getActiveChimera()))
                .orElse(0);
    }

    private static LegMetrics resolveLegMetrics(Player player) {
        if (player == null) return LegMetrics.ZERO;

        return player.getCapability(ChimerifyProvider.CHIMERA_DATA)
                .map((ChimerifyData data) -> toLegMetrics(data.getActiveChimera()))
                .orElse(LegMetrics.ZERO);
    }

    private static LegMetrics toLegMetrics(Map<String, ChimerifyPart> active) {
        if (active == null || active.isEmpty()) return LegMetrics.ZERO;

        ChimeraPartStatService.LoadoutPartMetrics metrics = ChimeraPartStatService.computeLoadoutMetrics(active);
        return new LegMetrics(metrics.legCount(), metrics.averageLegSize());
    }

    /**
     * The shared ZERO instance covers a missing capability, a null or empty loadout, or no legs,
     * so callers only need to check legCount.
     */
    private record LegMetrics(int legCount, float averageLegSize) {
        private static final LegMetrics ZERO = new LegMetrics(0, 0f);
    }
}
