/*
 * Exposes the inputs for one ability use: ability id, slot, trigger, player id, chimera state,
 * current biomass, game time and a typed adapter lookup.
 */
package net.beldavel.chimerify.api.ability;

import java.util.UUID;

import net.beldavel.chimerify.api.view.ChimeraStateView;

/**
 * Runtime context passed to ability execution/cost/grant contracts.
 */
public interface AbilityExecutionContext {
    String abilityId();

    AbilitySlot slot();

    AbilityTriggerType triggerType();

    UUID playerId();

    ChimeraStateView chimeraState();

    int currentBiomass();

    long gameTime();

    <T> T adapter(Class<T> type);
}
