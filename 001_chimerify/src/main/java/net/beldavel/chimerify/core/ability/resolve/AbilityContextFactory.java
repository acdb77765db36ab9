/*
 * Builds ServerAbilityExecutionContext instances for the execution service, turning the numeric
 * slot into an AbilitySlot and throwing NullPointerException for any null reference argument.
 */
package net.beldavel.chimerify.core.ability.resolve;

import java.util.Objects;

import net.beldavel.chimerify.api.ability.AbilitySlot;
import net.beldavel.chimerify.api.ability.AbilityTriggerType;
import net.beldavel.chimerify.core.player.capability.ChimerifyData;
import net.minecraft.server.level.ServerPlayer;

/**
 * Creates server-side ability execution contexts.
 */
public final class AbilityContextFactory {
    private AbilityContextFactory() {
    }

    /**
     * The argument order differs from the context constructor's order, so the mapping below
     * reorders them; the int slot is not checked here, and its conversion is left to
     * AbilitySlot.fromIndex.
     */
    public static ServerAbilityExecutionContext create(
        ServerPlayer player,
        ChimerifyData data,
        String abilityId,
        int abilitySlot,
        AbilityTriggerType triggerType
    ) {
        return new ServerAbilityExecutionContext(
            Objects.requireNonNull(abilityId, "abilityId"),
            AbilitySlot.fromIndex(abilitySlot),
            Objects.requireNonNull(triggerType, "triggerType"),
            Objects.requireNonNull(player, "player"),
            Objects.requireNonNull(data, "data")
        );
    }
}
