/*
 * Applies a damage penalty to a player's digesting queue when a hit lands. The post-hit health
 * ratio and a per-player cooldown go into DigestionDamagePenaltyPolicy. A collapse drops every
 * stomach entry as a flesh item; a rewind pushes back each entry's progress. Any real change is
 * synced to the client and followed by a feedback packet naming the penalty.
 */
package net.beldavel.chimerify.core.gameplay.digestion;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.beldavel.chimerify.core.config.ChimerifyConfig;
import net.beldavel.chimerify.core.data.DigestingEntry;
import net.beldavel.chimerify.core.network.s2c.DigestionPenaltyFeedbackS2CPacket;
import net.beldavel.chimerify.core.player.capability.ChimerifyData;
import net.minecraft.server.level.ServerPlayer;

public final class DigestionDamagePenaltyService {

    /**
     * Keyed by player UUID and shared by all instances. Only a rewind that changed something
     * records its tick, so a collapse never starts the cooldown; clearCooldown deletes the record.
     */
    private static final Map<UUID, Long> LAST_NON_LETHAL_EFFECT_TICK = new ConcurrentHashMap<>();
    private final DigestionDamagePenaltyPolicy policy = new DigestionDamagePenaltyPolicy();
    private final DropService dropService = new DropService();
    private final DigestionSyncService syncService = new DigestionSyncService();

    public void handleDamage(ServerPlayer player, ChimerifyData data, float incomingDamage) {
        if (player == null || data == null || incomingDamage <= 0.0F) return;

        List<DigestingEntry> queue = data.getDigestingQueue();
        if (queue.isEmpty()) return;

        // Post-hit health is current health minus damage, floored at 0. Max health is floored at 1
        // so the division cannot be by zero. Example: 8 health, 6 damage and 20 max give a ratio
        // of 0.1.
        float postHitHealth = Math.max(0.0F, player.m_21223_() - Math.max(0.0F, incomingDamage));
        float maxHealth = Math.max(1.0F, player.m_21233_());
        float postHitHpRatio = postHitHealth / maxHealth;
        boolean lethalHit = postHitHealth <= 0.0F;

        long nowTick = player.m_9236_().m_46467_();
        long cooldownTicks = Math.max(0L, ChimerifyConfig.getDigestDamageEffectCooldownTicks());

        Long lastTick = LAST_NON_LETHAL_EFFECT_TICK.get(player.m_20148_());
        // With no recorded tick the cooldown is ready, and a configured cooldown below 0 is
        // treated as 0.
        boolean cooldownReady = lastTick == null || (nowTick - lastTick) >= cooldownTicks;

        DigestionDamagePenaltyPolicy.PenaltyEffect effect = policy.resolve(
                postHitHpRatio,
                lethalHit,
                cooldownReady,
                ChimerifyConfig.getDigestDamageSafeHpThreshold(),
                ChimerifyConfig.getDigestDamageCollapseHpThreshold()
        );
        if (effect == DigestionDamagePenaltyPolicy.PenaltyEffect.NONE) {
            return;
        }

        boolean inventoryChanged = switch (effect) {
            case COLLAPSE -> {
                // The size is read before dropAll empties the queue. The queue was non-empty on
                // entry, so a collapse reports a change.
                int before = data.getDigestingQueue().size();
                dropService.dropAll(player, data);
                yield before > 0;
            }
            case REWIND -> {
                boolean changed = applyRewindToQueue(data.getDigestingQueue(), ChimerifyConfig.getDigestDamageRewindPercent());
                if (changed) {
                    LAST_NON_LETHAL_EFFECT_TICK.put(player.m_20148_(), nowTick);
                }
                yield changed;
            }
            case NONE -> false;
        };

        // A rewind over entries that have no progress changes nothing, so neither the sync nor the
        // feedback packet is sent.
        if (!inventoryChanged) return;

        syncService.syncInventory(player, data);
        DigestionPenaltyFeedbackS2CPacket.PenaltyType type =
            effect == DigestionDamagePenaltyPolicy.PenaltyEffect.COLLAPSE
                ? DigestionPenaltyFeedbackS2CPacket.PenaltyType.COLLAPSE
                : DigestionPenaltyFeedbackS2CPacket.PenaltyType.REWIND;
        DigestionPenaltyFeedbackS2CPacket.sendToPlayer(player, type);
    }

    public static void clearCooldown(UUID playerId) {
        if (playerId == null) return;
        LAST_NON_LETHAL_EFFECT_TICK.remove(playerId);
    }

    /**
     * Changes the entries in place and returns true if at least one non-null entry's accumulated
     * time went down.
     */
    static boolean applyRewindToQueue(List<DigestingEntry> queue, double rewindPercent) {
        boolean changed = false;
        for (DigestingEntry entry : queue) {
            if (entry == null) continue;
            long oldAccumulated = Math.max(0L, entry.accumulatedOnlineMillis);
            long rewound = DigestionDamagePenaltyPolicy.rewindAccumulated(
                    oldAccumulated,
                    entry.requiredOnlineMillis,
                    rewindPercent
            );
            if (rewound != oldAccumulated) {
                entry.accumulatedOnlineMillis = rewound;
                changed = true;
            }
        }
        return changed;
    }
}
