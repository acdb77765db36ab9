/*
 * Registers the /chimerify command tree when Forge fires RegisterCommandsEvent, with every branch
 * behind the source check m_6761_(2). The finish_digest and finish_incubation branches complete
 * the caller's own digestion queue or incubation; the biomass branch reads, sets or adds biomass
 * for the caller or a named player, and its nested debug gameplay node prints computed chimera
 * stats. Every branch reaches the player's ChimerifyData through the CHIMERA_DATA capability, and
 * after each change it sends a SyncInventoryS2CPacket so the client view matches the server.
 */
package net.beldavel.chimerify.mod.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Locale;

import net.beldavel.chimerify.core.data.DigestingEntry;
import net.beldavel.chimerify.core.data.IncubatingEntry;
import net.beldavel.chimerify.core.gameplay.chimera.ChimeraGameplayAttributeService;
import net.beldavel.chimerify.core.gameplay.chimera.ChimeraPartStatService;
import net.beldavel.chimerify.core.localization.ChimerifyLang;
import net.beldavel.chimerify.core.network.s2c.SyncInventoryS2CPacket;
import net.beldavel.chimerify.core.player.capability.ChimerifyData;
import net.beldavel.chimerify.core.player.capability.ChimerifyProvider;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "chimerify")
public class ChimerifyCommands {
    private static final Logger LOGGER = LogUtils.getLogger();

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Paths built here: finish_digest, finish_incubation, and biomass with get, set <value>,
        // add <amount> and debug gameplay, each of the last four taking an optional target player
        // that defaults to the source's own player. set accepts only values of 0 or more, checked
        // by the argument parser before any helper runs, while add accepts any int, negatives
        // included. The requires predicate sits on the root literal, so it gates every path below
        // it.
        event.getDispatcher().register(
                Commands.m_82127_("chimerify")
                        .requires(source -> source.m_6761_(2))

                        .then(Commands.m_82127_("finish_digest")
                                .executes(context -> {
                                    // Acts only on the executing source's player from m_81375_();
                                    // this branch takes no target argument.
                                    ServerPlayer player = context.getSource().m_81375_();

                                    // If the capability is absent the lambda never runs, nothing
                                    // is sent and the command still returns 1.
                                    player.getCapability(ChimerifyProvider.CHIMERA_DATA).ifPresent(data -> {
                                        int count = 0;
                                        // Marks each queued entry as complete by raising its
                                        // accumulated online time to the required time; with three
                                        // entries count ends at 3, and an empty queue gives 0 yet
                                        // still triggers the sync and the reply.
                                        for (DigestingEntry entry : data.getDigestingQueue()) {
                                            entry.accumulatedOnlineMillis = entry.requiredOnlineMillis;
                                            count++;
                                        }

                                        // The reply lambda needs an effectively final value, and
                                        // count changes inside the loop, hence this copy.
                                        final int finishedCount = count;
                                        // Sends shallow copies of the queue and the absorbed
                                        // parts, so the packet gets its own list objects while the
                                        // entries inside stay shared, plus the current incubating
                                        // slot and the serialized flesh storage.
                                        SyncInventoryS2CPacket.sendToPlayerLarge(
                                                player,
                                                new ArrayList<>(data.getDigestingQueue()),
                                                new ArrayList<>(data.getAbsorbedParts()),
                                                data.getIncubatingSlot(),
                                                data.getFleshStorage().serializeNBT()
                                        );
                                        // The finished count is the only argument handed to the
                                        // translation key command.finish_digest.
                                        context.getSource().m_288197_(
                                                () -> ChimerifyLang.tr("command.finish_digest", finishedCount),
                                                false
                                        );
                                    });

                                    return 1;
                                })
                        )

                        .then(Commands.m_82127_("finish_incubation")
                                .executes(context -> {
                                    // Like finish_digest, this works on the source's own player
                                    // only.
                                    ServerPlayer player = context.getSource().m_81375_();
                                    player.getCapability(ChimerifyProvider.CHIMERA_DATA).ifPresent(data -> {
                                        // A null slot means nothing is incubating: the source gets
                                        // an error message, no sync is sent and the command still
                                        // returns 1.
                                        IncubatingEntry inc = data.getIncubatingSlot();
                                        if (inc == null) {
                                            context.getSource().m_81352_(ChimerifyLang.tr("command.no_active_incubation"));
                                            return;
                                        }
                                        // Only the time counter is touched here; the entry stays
                                        // in the incubating slot.
                                        inc.accumulatedOnlineMillis = inc.requiredOnlineMillis;
                                        // Same five-part sync as finish_digest, sent after the
                                        // counter change so the client sees the completed time.
                                        SyncInventoryS2CPacket.sendToPlayerLarge(
                                                player,
                                                new ArrayList<>(data.getDigestingQueue()),
                                                new ArrayList<>(data.getAbsorbedParts()),
                                                data.getIncubatingSlot(),
                                                data.getFleshStorage().serializeNBT()
                                        );
                                        context.getSource().m_288197_(() -> ChimerifyLang.tr("command.finish_incubation"), false);
                                    });
                                    return 1;
                                })
                        )

                        .then(Commands.m_82127_("biomass")
                                .then(Commands.m_82127_("get")
                                        .executes(context -> getBiomass(context.getSource(), context.getSource().m_81375_()))
                                        .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                                                .executes(context -> getBiomass(context.getSource(), EntityArgument.m_91474_(context, "target")))
                                        )
                                )
                                .then(Commands.m_82127_("set")
                                        .then(Commands.m_82129_("value", IntegerArgumentType.integer(0))
                                                .executes(context -> setBiomass(
                                                        context.getSource(),
                                                        context.getSource().m_81375_(),
                                                        IntegerArgumentType.getInteger(context, "value")
                                                ))
                                                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                                                        .executes(context -> setBiomass(
                                                                context.getSource(),
                                                                EntityArgument.m_91474_(context, "target"),
                                                                IntegerArgumentType.getInteger(context, "value")
                                                        ))
                                                )
                                        )
                                )
                                .then(Commands.m_82127_("add")
                                        .then(Commands.m_82129_("amount", IntegerArgumentType.integer())
                                                .executes(context -> addBiomass(
                                                        context.getSource(),
                                                        context.getSource().m_81375_(),
                                                        IntegerArgumentType.getInteger(context, "amount")
                                                ))
                                                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                                                        .executes(context -> addBiomass(
                                                                context.getSource(),
                                                                EntityArgument.m_91474_(context, "target"),
                                                                IntegerArgumentType.getInteger(context, "amount")
                                                        ))
                                                )
                                        )
                                )

                                .then(Commands.m_82127_("debug")
                                        .then(Commands.m_82127_("gameplay")
                                                .executes(context -> debugGameplay(
                                                        context.getSource(),
                                                        context.getSource().m_81375_()
                                                ))
                                                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                                                        .executes(context -> debugGameplay(
                                                                context.getSource(),
                                                                EntityArgument.m_91474_(context, "target")
                                                        ))
                                                )
                                        )
                                )
                        )
        );
    }

    /**
     * Reads the target's biomass and reports it with the name from m_36316_(); returns 0 with an
     * error message when the capability is missing and 1 otherwise, the same contract the other
     * helpers below follow.
     */
    private static int getBiomass(CommandSourceStack source, ServerPlayer target) {
        // resolve() turns the LazyOptional into an Optional, so an absent capability becomes null
        // here instead of a skipped callback.
        ChimerifyData data = target.getCapability(ChimerifyProvider.CHIMERA_DATA).resolve().orElse(null);
        if (data == null) {
            source.m_81352_(ChimerifyLang.tr("command.player_capability_missing"));
            return 0;
        }

        int biomass = data.getBiomass();
        source.m_288197_(() -> ChimerifyLang.tr("command.biomass.get", target.m_36316_().getName(), biomass), false);
        return 1;
    }

    /**
     * Stores value, then rereads biomass instead of echoing value, so the reply shows before and
     * after exactly as the data holds them; a target at 40 set to 10 reports 40 and then whatever
     * getBiomass returns after the call.
     */
    private static int setBiomass(CommandSourceStack source, ServerPlayer target, int value) {
        ChimerifyData data = target.getCapability(ChimerifyProvider.CHIMERA_DATA).resolve().orElse(null);
        if (data == null) {
            source.m_81352_(ChimerifyLang.tr("command.player_capability_missing"));
            return 0;
        }

        int before = data.getBiomass();
        data.setBiomass(value);
        int after = data.getBiomass();

        // Uses the overload that takes the whole ChimerifyData, so the target's client is resynced
        // right after the change and before the reply.
        SyncInventoryS2CPacket.sendToPlayerLarge(target, data);
        source.m_288197_(() -> ChimerifyLang.tr("command.biomass.set", target.m_36316_().getName(), before, after), false);
        return 1;
    }

    /**
     * Adds amount, which may be negative, and reports amount, before and after; after is read back
     * from the data rather than computed as before plus amount, so for a target at 40 given -15
     * the message shows -15, 40 and the stored result.
     */
    private static int addBiomass(CommandSourceStack source, ServerPlayer target, int amount) {
        ChimerifyData data = target.getCapability(ChimerifyProvider.CHIMERA_DATA).resolve().orElse(null);
        if (data == null) {
            source.m_81352_(ChimerifyLang.tr("command.player_capability_missing"));
            return 0;
        }

        int before = data.getBiomass();
        data.addBiomass(amount);
        int after = data.getBiomass();

        SyncInventoryS2CPacket.sendToPlayerLarge(target, data);
        source.m_288197_(
                () -> ChimerifyLang.tr("command.biomass.add", target.m_36316_().getName(), amount, before, after),
                false
        );
        return 1;
    }

    /**
     * Computes stat totals, part metrics and a gameplay snapshot from the target's active chimera,
     * then sends five lines to the source (header, part counts, sizes, stat totals, attribute
     * modifiers) and writes the same figures to the server log in one line. It changes no data and
     * sends no sync.
     */
    private static int debugGameplay(CommandSourceStack source, ServerPlayer target) {
        ChimerifyData data = target.getCapability(ChimerifyProvider.CHIMERA_DATA).resolve().orElse(null);
        if (data == null) {
            source.m_81352_(ChimerifyLang.tr("command.player_capability_missing"));
            return 0;
        }

        // Counts and sizes below come from metrics, the five stat sums from totals and the six
        // modifiers from snapshot.
        ChimeraPartStatService.PartStatsTotals totals = ChimeraPartStatService.sumLoadoutStats(data.getActiveChimera());
        ChimeraPartStatService.LoadoutPartMetrics metrics =
                ChimeraPartStatService.computeLoadoutMetrics(data.getActiveChimera());
        ChimeraGameplayAttributeService.GameplaySnapshot snapshot =
                ChimeraGameplayAttributeService.computeSnapshot(data.getActiveChimera());

        source.m_288197_(
                () -> ChimerifyLang.tr("command.debug.header", target.m_36316_().getName()),
                false
        );
        source.m_288197_(
                () -> ChimerifyLang.tr(
                        "command.debug.counts",
                        metrics.headCount(),
                        metrics.legCount(),
                        metrics.limbCount()
                ),
                false
        );
        // Sizes are floats routed through formatFloat, so each shows three decimals.
        source.m_288197_(
                () -> ChimerifyLang.tr(
                        "command.debug.sizes",
                        formatFloat(metrics.bodySize()),
                        formatFloat(metrics.averageLegSize()),
                        formatFloat(metrics.averageLimbSize())
                ),
                false
        );
        source.m_288197_(
                () -> ChimerifyLang.tr(
                        "command.debug.totals",
                        totals.health(),
                        totals.intellect(),
                        totals.agility(),
                        totals.strength(),
                        totals.adaptivity()
                ),
                false
        );
        // The six modifiers are doubles and go through formatDouble; movement speed is reported as
        // a multiplier while the others are bonuses.
        source.m_288197_(
                () -> ChimerifyLang.tr(
                        "command.debug.modifiers",
                        formatDouble(snapshot.maxHealthBonus()),
                        formatDouble(snapshot.armorBonus()),
                        formatDouble(snapshot.knockbackResistBonus()),
                        formatDouble(snapshot.movementSpeedMultiplier()),
                        formatDouble(snapshot.attackDamageBonus()),
                        formatDouble(snapshot.attackSpeedBonus())
                ),
                false
        );

        // The log line mirrors the chat lines, keyed by the target's m_6302_() and using the same
        // three-decimal formatting, so chat and log values match text for text.
        LOGGER.info(
                "[Chimerify] Gameplay debug {} -> heads={} legs={} limbs={} body={} avgLeg={} avgLimb={} totals=[h={},i={},a={},s={},ad={}] mods=[hp={},ar={},kb={},spd={},dmg={},as={}]",
                target.m_6302_(),
                metrics.headCount(),
                metrics.legCount(),
                metrics.limbCount(),
                formatFloat(metrics.bodySize()),
                formatFloat(metrics.averageLegSize()),
                formatFloat(metrics.averageLimbSize()),
                totals.health(),
                totals.intellect(),
                totals.agility(),
                totals.strength(),
                totals.adaptivity(),
                formatDouble(snapshot.maxHealthBonus()),
                formatDouble(snapshot.armorBonus()),
                formatDouble(snapshot.knockbackResistBonus()),
                formatDouble(snapshot.movementSpeedMultiplier()),
                formatDouble(snapshot.attackDamageBonus()),
                formatDouble(snapshot.attackSpeedBonus())
        );
        // Returns 1 once output is done; the only 0 path is the missing-capability check.
        return 1;
    }

    /**
     * Formats with three decimals under Locale.ROOT, so the separator is a dot whatever the
     * server's default locale; 1.23456 becomes 1.235 and 2 becomes 2.000.
     */
    private static String formatDouble(double value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }
    /**
     * Same three-decimal, Locale.ROOT formatting for float values such as the body and average
     * sizes; 0.5f prints as 0.500.
     */
    private static String formatFloat(float value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

}
