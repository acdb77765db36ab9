/*
 * Exposes one ability request's server-side state through AbilityExecutionContext, so ability
 * definitions can read the id, slot, trigger, player, biomass and game time. The constructor is
 * package-private, so only code in this package, such as AbilityContextFactory, can build one. The
 * player UUID and biomass are read fresh on each call, while the game time is fixed when the
 * context is built.
 */
package net.beldavel.chimerify.core.ability.resolve;

import java.util.Objects;
import java.util.UUID;

import net.beldavel.chimerify.api.ability.AbilityExecutionContext;
import net.beldavel.chimerify.api.ability.AbilitySlot;
import net.beldavel.chimerify.api.ability.AbilityTriggerType;
import net.beldavel.chimerify.api.view.ChimeraStateView;
import net.beldavel.chimerify.core.player.capability.ChimerifyData;
import net.minecraft.server.level.ServerPlayer;

/**
 * Immutable ability execution context resolved from server-side state.
 */
public final class ServerAbilityExecutionContext implements AbilityExecutionContext {
    private final String abilityId;
    private final AbilitySlot slot;
    private final AbilityTriggerType triggerType;
    private final ServerPlayer player;
    private final ChimerifyData chimeraData;
    /**
     * Captured once in the constructor, so the cooldown marking done after execution records the
     * request's tick, not a later one.
     */
    private final long gameTime;

    ServerAbilityExecutionContext(
        String abilityId,
        AbilitySlot slot,
        AbilityTriggerType triggerType,
        ServerPlayer player,
        ChimerifyData chimeraData
    ) {
        this.abilityId = Objects.requireNonNull(abilityId, "abilityId");
        this.slot = Objects.requireNonNull(slot, "slot");
        this.triggerType = Objects.requireNonNull(triggerType, "triggerType");
        this.player = Objects.requireNonNull(player, "player");
        this.chimeraData = Objects.requireNonNull(chimeraData, "chimeraData");
        this.gameTime = player.m_9236_().m_46467_();
    }

    public ServerPlayer player() {
        return player;
    }

    public ChimerifyData data() {
        return chimeraData;
    }

    @Override
    public String abilityId() {
        return abilityId;
    }

    @Override
    public AbilitySlot slot() {
        return slot;
    }

    @Override
    public AbilityTriggerType triggerType() {
        return triggerType;
    }

    @Override
    public UUID playerId() {
        return player.m_20148_();
    }

    /**
     * Returns the same object as data(), typed only as the read-only view.
     */
    @Override
    public ChimeraStateView chimeraState() {
        return chimeraData;
    }

    @Override
    public int currentBiomass() {
        return chimeraData.getBiomass();
    }

    @Override
    public long gameTime() {
        return gameTime;
    }

    /**
     * Tries three candidates in a fixed order: the player, then the chimera data, then the object
     * from player.m_9236_(). It returns the first one that is an instance of the requested type,
     * so a broad type such as Object always yields the player. A null type or no match gives null.
     */
    @Override
    public <T> T adapter(Class<T> adapterType) {
        if (adapterType == null) {
            return null;
        }
        if (adapterType.isInstance(player)) {
            return adapterType.cast(player);
        }
        if (adapterType.isInstance(chimeraData)) {
            return adapterType.cast(chimeraData);
        }
        if (adapterType.isInstance(player.m_9236_())) {
            return adapterType.cast(player.m_9236_());
        }
        return null;
    }
}
