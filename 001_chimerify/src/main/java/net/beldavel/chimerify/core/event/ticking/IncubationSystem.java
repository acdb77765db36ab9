/*
 * Drives a player's incubation each server tick from the capability's incubating slot. While a
 * slot exists, the player must stay inside a cube around its anchor or be killed. The timer
 * advances 50 ms per tick and fixed-UUID attribute debuffs are held on the player. On finish,
 * either a pending chimera is applied or a part is hatched from the slot's NBT. The slot is then
 * cleared, the debuffs are removed, and inventory, chimera and ability state are synced to
 * clients. A separate damage listener marks the slot as attacked, which later enables a mutation
 * roll on the hatched part.
 */
package net.beldavel.chimerify.core.event.ticking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import net.beldavel.chimerify.core.common.chimera.runtime.ChimeraRuntimeManager;
import net.beldavel.chimerify.core.config.ChimerifyConfig;
import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.beldavel.chimerify.core.data.IncubatingEntry;
import net.beldavel.chimerify.core.gameplay.chimera.ChimeraGameplayAttributeService;
import net.beldavel.chimerify.core.gameplay.chimera.ChimeraPartStatService;
import net.beldavel.chimerify.core.localization.ChimerifyLang;
import net.beldavel.chimerify.core.network.ModMessages;
import net.beldavel.chimerify.core.network.s2c.SyncAbilitiesS2CPacket;
import net.beldavel.chimerify.core.network.s2c.SyncActiveChimeraS2CPacket;
import net.beldavel.chimerify.core.network.s2c.SyncInventoryS2CPacket;
import net.beldavel.chimerify.core.player.capability.ChimerifyData;
import net.beldavel.chimerify.core.player.capability.ChimerifyProvider;
import net.beldavel.chimerify.core.registry.sound.ModSounds;
import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "chimerify_core", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class IncubationSystem {

    /**
     * One server tick at the standard 20 ticks per second; it is passed to tickIncubation once per
     * tick.
     */
    private static final long TICK_MS = 50L;

    /**
     * Fixed UUIDs let applyDebuffs detect an existing modifier and removeDebuffs remove it,
     * including after a restart, so they must not change.
     */
    private static final UUID MODIFIER_SPEED = UUID.fromString("1A2B3C4D-5E6F-7A8B-9C0D-E1F2A3B4C5D6");
    private static final UUID MODIFIER_DMG   = UUID.fromString("2B3C4D5E-6F7A-8B9C-0D1E-F2A3B4C5D6E7");

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.side != LogicalSide.SERVER) return;
        if (!(event.player instanceof ServerPlayer player)) return;

        player.getCapability(ChimerifyProvider.CHIMERA_DATA).ifPresent((ChimerifyData cap) -> {
            IncubatingEntry incSlot = cap.getIncubatingSlot();

            // A missing or non-positive radius is filled from config before the cube check uses
            // it.
            if (incSlot != null && incSlot.anchorRadius <= 0) {
                incSlot.anchorRadius = ChimerifyConfig.getAnchorRadiusBlocks();
            }

            // Removing the modifiers every tick while idle is harmless, because removal of an
            // absent UUID does nothing; it also clears any debuff left over from an earlier
            // session.
            if (incSlot == null) {
                removeDebuffs(player);
                return;
            }

            // Leaving the incubation area is fatal
            if (isOutsideIncubationCube(player, incSlot)) {
                // Float.MAX_VALUE damage is used as a kill, and the return stops this tick's timer
                // advance.
                player.m_6469_(player.m_269291_().m_269425_(), Float.MAX_VALUE);
                return;
            }

            // The timer advances before the finish check, so the tick that reaches the end
            // completes on that same tick.
            cap.tickIncubation(TICK_MS);
            applyDebuffs(player);

            if (incSlot.isFinished()) {
                boolean appliedPending = false;

                // A pending chimera takes precedence; when one is applied, no part is hatched.
                if (cap.hasPendingChimera()) {
                    cap.applyPendingChimera();
                    ChimeraGameplayAttributeService.refresh(player, cap);
                    appliedPending = true;

                    player.m_5661_(
                            ChimerifyLang.tr("message.incubation.completed_mutation_applied").m_130940_(ChatFormatting.LIGHT_PURPLE),
                            true
                    );

                    player.m_9236_().m_5594_(
                            null,
                            player.m_20183_(),
                            ModSounds.INCUBATION_FINISH.get(),
                            SoundSource.PLAYERS,
                            1.0f,
                            1.0f
                    );
                }

                if (!appliedPending) {
                    ChimerifyPart hatchedPart = null;
                    // If partsNBT is null or lacks the targetPartName key, hatchedPart stays null
                    // and the missing-part message is shown instead.
                    if (incSlot.partsNBT != null && incSlot.partsNBT.m_128441_(incSlot.targetPartName)) {
                        hatchedPart = ChimerifyPart.fromNBT(incSlot.partsNBT.m_128469_(incSlot.targetPartName));
                    }

                    if (hatchedPart != null) {
                        if (incSlot.wasUnderAttack) {
                            // Random rolls in [0, 0.25) raise mutationLevel to 1, rolls in [0.25,
                            // 0.5) set it to -1, and the remaining half leave it unchanged; for
                            // example, 0.3 gives -1.
                            double rand = Math.random();
                            if (rand < 0.25) hatchedPart.mutationLevel = 1;
                            else if (rand < 0.50) hatchedPart.mutationLevel = -1;
                        }

                        // Stats are assigned after the mutation roll, so the assignment sees the
                        // final mutationLevel.
                        ChimeraPartStatService.assignForPartTree(hatchedPart);
                        cap.addAbsorbedPart(hatchedPart);

                        player.m_5661_(
                                ChimerifyLang.tr("message.incubation.completed_part_received", ChimerifyLang.partLabel(hatchedPart))
                                        .m_130940_(ChatFormatting.LIGHT_PURPLE),
                                true
                        );

                        player.m_9236_().m_5594_(
                                null,
                                player.m_20183_(),
                                ModSounds.INCUBATION_FINISH.get(),
                                SoundSource.PLAYERS,
                                1.0f,
                                1.0f
                        );
                    } else {
                        player.m_5661_(
                                ChimerifyLang.tr("message.incubation.completed_part_missing").m_130940_(ChatFormatting.RED),
                                true
                        );
                    }
                }

                // The slot is cleared before syncing, so the packet below carries a null
                // incubating slot.
                cap.setIncubatingSlot(null);
                removeDebuffs(player);

                // The lists are copied into new ArrayLists so that the packet holds snapshots
                // rather than the capability's live collections.
                SyncInventoryS2CPacket.sendToPlayerLarge(
                        player,
                    new ArrayList<>(cap.getDigestingQueue()),
                    new ArrayList<>(cap.getAbsorbedParts()),
                        cap.getIncubatingSlot(),
                        cap.getFleshStorage().serializeNBT()
                );

                // Only the pending-chimera path changes the active chimera, so only then is the
                // runtime rebuilt and broadcast to tracking players and the player.
                if (appliedPending) {
                    ChimeraRuntimeManager.rebuildRuntime(player);
                    SyncActiveChimeraS2CPacket.sendToTrackingAndSelfLarge(
                            player,
                            player.m_20148_(),
                            cap.getSelectedHeadIndex(),
                            cap.getActiveChimera()
                    );
                    // The pending bindings were applied with the chimera; the client's copy seeds the editor's draft.
                    ModMessages.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                            new SyncAbilitiesS2CPacket(new HashMap<>(cap.getAbilityBindings())));
                }
            }
        });
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // Damage whose source returns null from m_7639_ does not count as an attack on the
        // incubation.
        if (event.getSource().m_7639_() == null) return;

        player.getCapability(ChimerifyProvider.CHIMERA_DATA).ifPresent((ChimerifyData cap) -> {
            IncubatingEntry incSlot = cap.getIncubatingSlot();
            // The flag is set only once per incubation, so the message appears just on the first
            // qualifying hit.
            if (incSlot != null && !incSlot.wasUnderAttack) {
                incSlot.wasUnderAttack = true;

                player.m_5661_(
                        ChimerifyLang.tr("message.incubation.under_attack_bonus").m_130940_(ChatFormatting.DARK_PURPLE),
                        false
                );
            }
        });
    }

    private static void applyDebuffs(Player player) {
        AttributeInstance speedAttr = player.m_21051_(Attributes.f_22279_);
        if (speedAttr != null && speedAttr.m_22111_(MODIFIER_SPEED) == null) {
            // Negating the absolute value keeps the penalty a reduction whatever sign the config
            // holds; with MULTIPLY_TOTAL a config value of 0.3 becomes -0.3 and scales the total
            // by 0.7.
            double speedPenalty = -Math.abs(ChimerifyConfig.getSpeedPenalty());
            speedAttr.m_22118_(new AttributeModifier(MODIFIER_SPEED, "Chimerify Incubation Speed Debuff", speedPenalty, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }

        AttributeInstance dmgAttr = player.m_21051_(Attributes.f_22281_);
        if (dmgAttr != null && dmgAttr.m_22111_(MODIFIER_DMG) == null) {
            double damagePenalty = -Math.abs(ChimerifyConfig.getDamagePenalty());
            dmgAttr.m_22118_(new AttributeModifier(MODIFIER_DMG, "Chimerify Incubation Damage Debuff", damagePenalty, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    private static void removeDebuffs(Player player) {
        AttributeInstance speedAttr = player.m_21051_(Attributes.f_22279_);
        if (speedAttr != null) speedAttr.m_22120_(MODIFIER_SPEED);

        AttributeInstance dmgAttr = player.m_21051_(Attributes.f_22281_);
        if (dmgAttr != null) dmgAttr.m_22120_(MODIFIER_DMG);
    }

    private static boolean isOutsideIncubationCube(ServerPlayer player, IncubatingEntry incSlot) {
        // Without an anchor position the player is never considered outside, so no kill happens.
        if (player == null || incSlot == null || incSlot.anchorPos == null) return false;

        // The radius has a floor of 0.5, and the cube is centred on the anchor block's centre; for
        // example, an anchor coordinate of 10 gives a centre of 10.5.
        double radius = Math.max(0.5d, incSlot.anchorRadius);
        double cx = incSlot.anchorPos.m_123341_() + 0.5d;
        double cy = incSlot.anchorPos.m_123342_() + 0.5d;
        double cz = incSlot.anchorPos.m_123343_() + 0.5d;

        double dx = Math.abs(player.m_20185_() - cx);
        double dy = Math.abs(player.m_20186_() - cy);
        double dz = Math.abs(player.m_20189_() - cz);

        // Per-axis distance, so the region is a cube and not a sphere; with radius 3 and a centre
        // of 10.5, a player at 14.0 has dx 3.5 and is outside, while a distance exactly equal to
        // the radius still counts as inside.
        return dx > radius || dy > radius || dz > radius;
    }
}
