/*
 * Turns a chimera's active parts into six attribute modifiers on a server player. refresh first
 * gets a GameplaySnapshot from computeSnapshot, which reads the part stat totals and loadout
 * metrics. It then removes every modifier this class owns with clearKnownModifiers and applies
 * each one again under a fixed UUID and name, so repeated refreshes replace the modifiers rather
 * than stack them. Movement speed uses MULTIPLY_TOTAL and the other five use ADDITION. A debug
 * line afterwards records the counts, sizes and resulting amounts.
 */
package net.beldavel.chimerify.core.gameplay.chimera;

import com.mojang.logging.LogUtils;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.beldavel.chimerify.core.player.capability.ChimerifyData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.slf4j.Logger;

public final class ChimeraGameplayAttributeService {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Each attribute gets a fixed UUID, and applyModifier and removeModifier find this class's
     * modifier by that id alone. Changing an id would leave modifiers already stored under the old
     * id out of reach of later refreshes.
     */
    private static final UUID MOD_MAX_HEALTH = UUID.fromString("6D1374C4-1BB4-4B3B-AE47-53B44D2F3101");
    private static final UUID MOD_ARMOR = UUID.fromString("92C95D0E-D8C4-4BB1-914A-4E3412DBB752");
    private static final UUID MOD_KB_RESIST = UUID.fromString("28261764-B592-4426-8542-CE1493FC0F45");
    private static final UUID MOD_MOVE_SPEED = UUID.fromString("193F9E61-12FD-4A43-A09D-5F9B5A3A72E0");
    private static final UUID MOD_ATTACK_DAMAGE = UUID.fromString("EA42D9A4-E5B3-4CB7-8D9D-F0E7137F0776");
    private static final UUID MOD_ATTACK_SPEED = UUID.fromString("BC5B4B2A-0D69-4D6C-9A0C-2453F663A12A");

    /**
     * These names are stored inside each AttributeModifier; no lookup here goes by them.
     */
    private static final String NAME_MAX_HEALTH = "chimerify.gameplay.max_health";
    private static final String NAME_ARMOR = "chimerify.gameplay.armor";
    private static final String NAME_KB_RESIST = "chimerify.gameplay.kb_resist";
    private static final String NAME_MOVE_SPEED = "chimerify.gameplay.move_speed";
    private static final String NAME_ATTACK_DAMAGE = "chimerify.gameplay.attack_damage";
    private static final String NAME_ATTACK_SPEED = "chimerify.gameplay.attack_speed";

    /**
     * Holds only static members and is never instantiated.
     */
    private ChimeraGameplayAttributeService() {
    }

    /**
     * A null player or null data returns at once, and existing modifiers are left in place.
     */
    public static void refresh(ServerPlayer player, ChimerifyData data) {
        if (player == null || data == null) {
            return;
        }

        refresh(player, data.getActiveChimera());
    }

    /**
     * A null player returns before any snapshot is computed or any modifier is touched.
     */
    public static void refresh(ServerPlayer player, Map<String, ChimerifyPart> activeParts) {
        if (player == null) {
            return;
        }

        GameplaySnapshot snapshot = computeSnapshot(activeParts);
        // Clearing runs before any amount is applied, so a stat whose new amount is skipped ends
        // with no modifier rather than a stale one.
        clearKnownModifiers(player);

        applyModifier(
                player,
                Attributes.f_22276_,
                MOD_MAX_HEALTH,
                NAME_MAX_HEALTH,
                snapshot.maxHealthBonus(),
                AttributeModifier.Operation.ADDITION
        );
        applyModifier(
                player,
                Attributes.f_22284_,
                MOD_ARMOR,
                NAME_ARMOR,
                snapshot.armorBonus(),
                AttributeModifier.Operation.ADDITION
        );
        applyModifier(
                player,
                Attributes.f_22278_,
                MOD_KB_RESIST,
                NAME_KB_RESIST,
                snapshot.knockbackResistBonus(),
                AttributeModifier.Operation.ADDITION
        );
        // With MULTIPLY_TOTAL the amount is a fraction of the total, so a legless loadout's -0.65
        // leaves roughly 35% of normal speed.
        applyModifier(
                player,
                Attributes.f_22279_,
                MOD_MOVE_SPEED,
                NAME_MOVE_SPEED,
                snapshot.movementSpeedMultiplier(),
                AttributeModifier.Operation.MULTIPLY_TOTAL
        );
        applyModifier(
                player,
                Attributes.f_22281_,
                MOD_ATTACK_DAMAGE,
                NAME_ATTACK_DAMAGE,
                snapshot.attackDamageBonus(),
                AttributeModifier.Operation.ADDITION
        );
        applyModifier(
                player,
                Attributes.f_22283_,
                MOD_ATTACK_SPEED,
                NAME_ATTACK_SPEED,
                snapshot.attackSpeedBonus(),
                AttributeModifier.Operation.ADDITION
        );

        player.m_21153_(Math.min(player.m_21223_(), player.m_21233_()));

        // Floats and doubles both go through format, giving three decimals whatever the server
        // locale.
        LOGGER.debug(
                "[Chimerify] Gameplay modifiers refreshed for {}: heads={}, legs={}, limbs={}, bodySize={}, legSize={}, limbSize={} | hp={} armor={} kb={} speed={} dmg={} atkSpd={}",
                player.m_6302_(),
                snapshot.headCount(),
                snapshot.legCount(),
                snapshot.limbCount(),
                format(snapshot.bodySize()),
                format(snapshot.averageLegSize()),
                format(snapshot.averageLimbSize()),
                format(snapshot.maxHealthBonus()),
                format(snapshot.armorBonus()),
                format(snapshot.knockbackResistBonus()),
                format(snapshot.movementSpeedMultiplier()),
                format(snapshot.attackDamageBonus()),
                format(snapshot.attackSpeedBonus())
        );
    }

    /**
     * Only calculates: it reads the part totals and metrics for one map and never touches a
     * player.
     */
    public static GameplaySnapshot computeSnapshot(Map<String, ChimerifyPart> activeParts) {
        ChimeraPartStatService.PartStatsTotals totals = ChimeraPartStatService.sumLoadoutStats(activeParts);
        ChimeraPartStatService.LoadoutPartMetrics metrics = ChimeraPartStatService.computeLoadoutMetrics(activeParts);

        // Negative counts and sizes are raised to zero here, so a negative leg or limb count falls
        // into case 0 and not into the default branches below.
        int legs = Math.max(0, metrics.legCount());
        int limbs = Math.max(0, metrics.limbCount());
        int heads = Math.max(0, metrics.headCount());
        float bodySize = Math.max(0.0f, metrics.bodySize());
        float avgLegSize = Math.max(0.0f, metrics.averageLegSize());
        float avgLimbSize = Math.max(0.0f, metrics.averageLimbSize());

        // Health 20 and body size 1.5 give (20 - 10) * 0.90 + 0.5 * 8.0 = 13.0, which is passed to
        // Mth.m_14008_ with -8.0 and 40.0.
        double maxHealthBonus = Mth.m_14008_((totals.health() - 10) * 0.90 + (bodySize - 1.0f) * 8.0, -8.0, 40.0);
        // The same loadout gives (1.5 - 0.9) * 2.0 + 10 * 0.06 = 1.8, which is passed on with 0.0
        // and 8.0.
        double armorBonus = Mth.m_14008_((bodySize - 0.9f) * 2.0 + (totals.health() - 10) * 0.06, 0.0, 8.0);
        // The same loadout gives 0.6 * 0.12 + 10 * 0.004 = 0.112, which is passed on with 0.0 and
        // 0.45.
        double kbResistBonus = Mth.m_14008_((bodySize - 0.9f) * 0.12 + (totals.health() - 10) * 0.004, 0.0, 0.45);

        // Two legs is the neutral point. Four or more legs start at 0.12 and add 0.02 for each leg
        // past four, with at most 0.08 added. So five legs give 0.14, and eight or more give 0.20.
        double speedByLegCount = switch (legs) {
            case 0 -> -0.65;
            case 1 -> -0.35;
            case 2 -> 0.0;
            case 3 -> 0.06;
            default -> 0.12 + Math.min(0.08, (legs - 4) * 0.02);
        };
        // An average leg size of 0.8 is neutral. An average of 1.3 gives 0.5 * 0.06 = 0.03, which
        // is passed on with -0.06 and 0.08.
        double speedByLegSize = Mth.m_14008_((avgLegSize - 0.8f) * 0.06, -0.06, 0.08);
        // Three legs averaging size 1.3 give 0.06 + 0.03 = 0.09, which is passed on with -0.75 and
        // 0.25.
        double movementSpeedMultiplier = Mth.m_14008_(speedByLegCount + speedByLegSize, -0.75, 0.25);

        // Two limbs is neutral, and every count above three gets the same 1.2.
        double damageByLimbCount = switch (limbs) {
            case 0 -> -2.0;
            case 1 -> -0.8;
            case 2 -> 0.0;
            case 3 -> 0.8;
            default -> 1.2;
        };
        // Two limbs averaging size 1.2 with strength 15 give 0.0 + 0.4 * 2.5 + 5 * 0.18 = 1.9,
        // which is passed on with -3.0 and 14.0.
        double attackDamageBonus = Mth.m_14008_(
                damageByLimbCount + (avgLimbSize - 0.8f) * 2.5 + (totals.strength() - 10) * 0.18,
                -3.0,
                14.0
        );

        // Attack speed depends only on limb count, not on limb size or stats, and unlike the other
        // amounts it is not passed through Mth.m_14008_.
        double attackSpeedBonus = switch (limbs) {
            case 0 -> -2.0;
            case 1 -> -1.0;
            case 2 -> 0.0;
            case 3 -> 0.25;
            case 4 -> 0.50;
            default -> 0.65;
        };

        // The snapshot also keeps the raw intellect, agility and adaptivity totals, which none of
        // the formulas above read.
        return new GameplaySnapshot(
                heads,
                legs,
                limbs,
                bodySize,
                avgLegSize,
                avgLimbSize,
                totals.health(),
                totals.intellect(),
                totals.agility(),
                totals.strength(),
                totals.adaptivity(),
                maxHealthBonus,
                armorBonus,
                kbResistBonus,
                movementSpeedMultiplier,
                attackDamageBonus,
                attackSpeedBonus
        );
    }

    /**
     * Only removes modifiers. An attribute the player has no instance for is skipped, and nothing
     * is re-added.
     */
    public static void clearKnownModifiers(ServerPlayer player) {
        if (player == null) {
            return;
        }

        removeModifier(player, Attributes.f_22276_, MOD_MAX_HEALTH);
        removeModifier(player, Attributes.f_22284_, MOD_ARMOR);
        removeModifier(player, Attributes.f_22278_, MOD_KB_RESIST);
        removeModifier(player, Attributes.f_22279_, MOD_MOVE_SPEED);
        removeModifier(player, Attributes.f_22281_, MOD_ATTACK_DAMAGE);
        removeModifier(player, Attributes.f_22283_, MOD_ATTACK_SPEED);
    }

    private static void applyModifier(ServerPlayer player,
                                      Attribute attribute,
                                      UUID id,
                                      String name,
                                      double amount,
                                      AttributeModifier.Operation operation) {
        if (player == null || attribute == null || id == null || operation == null) {
            return;
        }

        // If the player has no instance of this attribute, the method returns without touching
        // anything.
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance == null) {
            return;
        }

        // The id-keyed call runs before the amount check, so an amount that is skipped still
        // clears the previous modifier and leaves none.
        instance.m_22120_(id);
        // NaN, infinite values and amounts smaller than 0.00001 in size are not installed, so a
        // neutral loadout adds no zero-valued modifiers.
        if (!Double.isFinite(amount) || Math.abs(amount) < 0.00001) {
            return;
        }

        instance.m_22118_(new AttributeModifier(id, name, amount, operation));
    }

    private static void removeModifier(ServerPlayer player, Attribute attribute, UUID id) {
        if (player == null || attribute == null || id == null) {
            return;
        }

        AttributeInstance instance = player.m_21051_(attribute);
        if (instance != null) {
            instance.m_22120_(id);
        }
    }

    /**
     * Locale.ROOT keeps the decimal separator a period in the log whatever the server locale is.
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    private static String format(float value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /**
     * Immutable result of computeSnapshot. It holds the zero-floored counts and sizes, the raw
     * stat totals, and the six amounts that refresh applies.
     */
    public record GameplaySnapshot(
            int headCount,
            int legCount,
            int limbCount,
            float bodySize,
            float averageLegSize,
            float averageLimbSize,
            int totalHealth,
            int totalIntellect,
            int totalAgility,
            int totalStrength,
            int totalAdaptivity,
            double maxHealthBonus,
            double armorBonus,
            double knockbackResistBonus,
            double movementSpeedMultiplier,
            double attackDamageBonus,
            double attackSpeedBonus
    ) {
    }
}
