/*
 * Handles a hotkey ability request on the server from start to finish: it looks the id up in
 * AbilityRegistry, builds a context through AbilityContextFactory, validates it with
 * AbilityUseValidator, spends biomass through BiomassService, runs the definition, then records
 * the use in AbilityCooldownTracker. Each rejection ends the request early, and most rejections
 * pass the player a translated component formatted in red or gray. The empty-registry warning is
 * logged at most once, and each unknown id is warned about once.
 */
package net.beldavel.chimerify.core.ability.runtime;

import com.mojang.logging.LogUtils;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.beldavel.chimerify.api.ability.AbilityDefinition;
import net.beldavel.chimerify.api.ability.AbilityTriggerType;
import net.beldavel.chimerify.core.ability.registry.AbilityRegistry;
import net.beldavel.chimerify.core.ability.resolve.AbilityContextFactory;
import net.beldavel.chimerify.core.ability.resolve.ServerAbilityExecutionContext;
import net.beldavel.chimerify.core.ability.validation.AbilityUseValidator;
import net.beldavel.chimerify.core.ability.validation.AbilityValidationFailure;
import net.beldavel.chimerify.core.ability.validation.AbilityValidationResult;
import net.beldavel.chimerify.core.gameplay.biomass.BiomassService;
import net.beldavel.chimerify.core.localization.ChimerifyLang;
import net.beldavel.chimerify.core.player.capability.ChimerifyData;
import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

/**
 * Server-side entrypoint for resolving and validating ability requests.
 */
public final class AbilityExecutionService {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Switched by compareAndSet, so the empty-registry warning is logged at most once even with
     * concurrent callers.
     */
    private static final AtomicBoolean EMPTY_REGISTRY_WARNING_LOGGED = new AtomicBoolean(false);
    /**
     * Holds the ids already warned about, so each unknown id is logged once; the player message
     * still goes out on every request.
     */
    private static final Set<String> UNKNOWN_ABILITY_WARNED = ConcurrentHashMap.newKeySet();

    private AbilityExecutionService() {
    }

    public static void executeBoundAbility(ServerPlayer player, ChimerifyData data, int abilitySlot, String abilityId) {
        if (player == null || data == null || abilityId == null || abilityId.isBlank()) {
            return;
        }

        // An empty registry rejects every request before any id lookup, without giving the player
        // any feedback.
        if (AbilityRegistry.isEmpty()) {
            if (EMPTY_REGISTRY_WARNING_LOGGED.compareAndSet(false, true)) {
                LOGGER.warn("[Chimerify] Ability registry is empty. Incoming ability requests will be ignored.");
            }
            return;
        }

        AbilityDefinition definition = AbilityRegistry.find(abilityId).orElse(null);
        if (definition == null) {
            if (UNKNOWN_ABILITY_WARNED.add(abilityId)) {
                LOGGER.warn("[Chimerify] Ability '{}' is not registered. Request was ignored.", abilityId);
            }
            player.m_5661_(ChimerifyLang.tr("ability.unknown", abilityId).m_130940_(ChatFormatting.RED), true);
            return;
        }

        ServerAbilityExecutionContext context = AbilityContextFactory.create(
            player,
            data,
            abilityId,
            abilitySlot,
            AbilityTriggerType.HOTKEY
        );

        AbilityValidationResult validation = AbilityUseValidator.validate(definition, context);
        if (!validation.allowed()) {
            handleValidationFailure(player, validation);
            return;
        }

        // The cost comes from the validation result, not the definition; zero or a negative value
        // means nothing is consumed.
        int biomassCost = validation.biomassCost();
        if (biomassCost > 0 && !BiomassService.consume(player, biomassCost)) {
            player.m_5661_(
                ChimerifyLang.tr("ability.not_enough_biomass", biomassCost).m_130940_(ChatFormatting.RED),
                true
            );
            return;
        }

        // Biomass has already been consumed above, so an exception here leaves the cost paid, and
        // the early return skips cooldown marking.
        try {
            definition.execute(context);
        } catch (RuntimeException exception) {
            LOGGER.error("[Chimerify] Ability '{}' failed for player '{}'.", abilityId, player.m_7755_().getString(), exception);
            return;
        }

        // A cooldown is tracked only when validation reported a positive duration, and the stored
        // tick is the game time fixed when the context was built.
        if (validation.cooldownTicks() > 0) {
            AbilityCooldownTracker.markUsed(context.playerId(), abilityId, context.gameTime());
        }
    }

    /**
     * Only ON_COOLDOWN (gray) and INSUFFICIENT_BIOMASS (red) produce player feedback; any other
     * failure value returns silently.
     */
    private static void handleValidationFailure(ServerPlayer player, AbilityValidationResult validation) {
        AbilityValidationFailure failure = validation.failure();
        if (failure == AbilityValidationFailure.ON_COOLDOWN) {
            player.m_5661_(
                ChimerifyLang.tr("ability.on_cooldown").m_130940_(ChatFormatting.GRAY),
                true
            );
            return;
        }
        if (failure == AbilityValidationFailure.INSUFFICIENT_BIOMASS) {
            player.m_5661_(
                ChimerifyLang.tr("ability.not_enough_biomass", validation.biomassCost()).m_130940_(ChatFormatting.RED),
                true
            );
        }
    }
}
