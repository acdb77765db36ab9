/*
 * Handles living-entity spawn and death. Non-player mobs get spawn biomass when they join a level.
 * Mobs killed by a player leave a MorphAcquisitionEntity carrying their biomass and register a
 * pending flesh extraction. Dying server players drop their parts and flesh, may hand their
 * biomass to the player who killed them, and have their Chimera data reset. Non-player corpses go
 * through suppressCorpseFall at death and again on each tick where m_6084_() is false.
 */
package net.beldavel.chimerify.core.event;

import net.beldavel.chimerify.core.entity.MorphAcquisitionEntity;
import net.beldavel.chimerify.core.gameplay.biomass.BiomassCalculator;
import net.beldavel.chimerify.core.gameplay.digestion.DropService;
import net.beldavel.chimerify.core.gameplay.digestion.GetFleshService;
import net.beldavel.chimerify.core.item.FleshChunkItem;
import net.beldavel.chimerify.core.player.capability.ChimerifyData;
import net.beldavel.chimerify.core.player.capability.ChimerifyProvider;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "chimerify_core", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class LivingDeathEventHandler {

    private static final DropService DROP_SERVICE = new DropService();

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;

        if (!(event.getEntity() instanceof LivingEntity living)) {
            return;
        }

        // Players are skipped; every other LivingEntity that reaches this point goes to
        // BiomassCalculator.assignSpawnBiomassIfMissing.
        if (living instanceof Player) {
            return;
        }

        BiomassCalculator.assignSpawnBiomassIfMissing(living);
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();

        //
        // PLAYER DEATH
        // ------------
        // Player consequences:
        // - no corpse-fall suppression
        // - drop the player's Chimera parts and Chimera Flesh on death
        // - if killed by another player, transfer all biomass via MorphAcquisitionEntity
        // - wipe the player's Chimera state on death
        //
        if (entity instanceof ServerPlayer serverPlayer) {
            handlePlayerDeath(serverPlayer, event);
            return;
        }

        // A Player that is not a ServerPlayer stops here, so neither the player branch nor corpse
        // suppression applies to it.
        if (entity instanceof Player) {
            return;
        }

        //
        // NON-PLAYER DEATH
        // ----------------
        // - spawn Morph Acquisition Entity only when a player killed the mob
        //
        if (!entity.m_9236_().m_5776_()) {
            // Only the acquisition spawn is gated by m_5776_; the corpse suppression that follows
            // runs regardless of that check.
            handleMorphAcquisitionSpawn(entity, event);
        }

        //
        // NON-PLAYER DEATH
        // ----------------
        // Mob-only consequence:
        // - all non-player mobs are corpse-suppressed on death
        //
        suppressCorpseFall(entity);
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();

        // Keep re-applying corpse stabilization while the death animation runs.
        if (!(entity instanceof Player) && !entity.m_6084_()) {
            suppressCorpseFall(entity);
        }
    }

    private static void handleMorphAcquisitionSpawn(LivingEntity deadEntity, LivingDeathEvent event) {
        Entity attacker = event.getSource().m_7639_();
        // The entity from the source's m_7639_ must be a ServerPlayer. Deaths caused by anything
        // else produce no acquisition and no extraction.
        if (!(attacker instanceof ServerPlayer killer)) {
            return;
        }

        if (!(deadEntity.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }

        // Biomass is set on the acquisition before m_7967_ adds it to the level, so it already
        // carries its amount when it joins.
        int biomass = BiomassCalculator.getAssignedOrCalculate(deadEntity);

        MorphAcquisitionEntity acquisition = MorphAcquisitionEntity.create(serverLevel, deadEntity, killer);
        acquisition.setBiomassAmount(biomass);

        serverLevel.m_7967_(acquisition);
        // Registered only after the acquisition was added, using the same dead entity and killer.
        GetFleshService.registerPendingExtraction(serverLevel, deadEntity, killer);
    }

    private static void suppressCorpseFall(LivingEntity entity) {
        // This check repeats the callers' own, so a direct call can never touch a player.
        if (entity == null || entity instanceof Player) {
            return;
        }

        // Vec3.f_82478_ is passed to m_20256_, two flags are set to true and f_19864_ is marked.
        // Because onLivingTick repeats this on each tick while m_6084_() is false, anything that
        // changes these values in between is overwritten on the next tick.
        entity.m_20256_(Vec3.f_82478_);

        entity.m_20242_(true);
        entity.m_6842_(true);

        entity.f_19864_ = true;
    }

    private static void handlePlayerDeath(ServerPlayer deadPlayer, LivingDeathEvent event) {
        Entity attacker = event.getSource().m_7639_();
        // A self-inflicted death, or a killer that is not a ServerPlayer, leaves killer null. Then
        // no biomass moves, but the drops and the reset still happen.
        ServerPlayer killer = (attacker instanceof ServerPlayer sp && sp != deadPlayer)
                ? sp
                : null;

        // Everything below runs only when the capability is present; without it the player drops
        // nothing and keeps their data.
        deadPlayer.getCapability(ChimerifyProvider.CHIMERA_DATA).ifPresent((ChimerifyData data) -> {
            DROP_SERVICE.dropAll(deadPlayer, data);

            // Drop the player's own Chimera Flesh on death.
            // This is separate from player-killed-player biomass transfer.
            boolean hasAnyParts =
                    !data.getActiveChimera().isEmpty() ||
                            !data.getAbsorbedParts().isEmpty();

            // Checked on the data as DROP_SERVICE.dropAll leaves it; if both the active loadout
            // and the absorbed parts are empty, no flesh item is spawned.
            if (hasAnyParts) {
                // The flesh stack is built from data before the reset at the end, and it spawns
                // 0.25 above the position from m_20182_.
                ItemStack flesh = FleshChunkItem.createFromPlayer(deadPlayer, data);
                Vec3 pos = deadPlayer.m_20182_();
                ItemEntity itemEntity =
                        new ItemEntity(
                                deadPlayer.m_9236_(),
                                pos.f_82479_,
                                pos.f_82480_ + 0.25D,
                                pos.f_82481_,
                                flesh
                        );
                deadPlayer.m_9236_().m_7967_(itemEntity);
            }

            // Player-killed-player biomass transfer behavior
            if (killer != null) {
                Level deadLevel = deadPlayer.m_9236_();
                // If the dead player's level is not a ServerLevel, the transfer is skipped.
                if (deadLevel instanceof ServerLevel serverLevel) {
                    // Negative biomass counts as zero. For example, 40 biomass spawns an
                    // acquisition holding 40 and sets the player's biomass to 0, while 0 or less
                    // spawns nothing.
                    int biomassToTransfer = Math.max(0, data.getBiomass());

                    if (biomassToTransfer > 0) {
                        MorphAcquisitionEntity acquisition =
                                MorphAcquisitionEntity.create(serverLevel, deadPlayer, killer);
                        acquisition.setBiomassAmount(biomassToTransfer);
                        serverLevel.m_7967_(acquisition);

                        data.setBiomass(0);
                    }
                }
            }

            // Lose all Chimera progress after every player death
            data.reset();
        });
    }
}
