/*
 * Defines the mod's common TOML settings through a ForgeConfigSpec built once in the static
 * initializer, registers that spec with Forge, and exposes every setting through static getters.
 * Each getter goes through getRuntimeValues, which returns a RuntimeValues record applied from
 * outside when one is set and otherwise builds a fresh snapshot from the local spec handles.
 * RuntimeValues can be written to a CompoundTag with toNbt and rebuilt with fromNbt, using its own
 * key constants. applyServerRuntimeValues and clearServerRuntimeValues switch the getters between
 * an applied record and the local file.
 */
package net.beldavel.chimerify.core.config;

import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

/**
 * All members are static, and the ForgeConfigSpec value fields are assigned inside the static
 * block, so the spec and its handles exist as soon as the class is initialized.
 */
public class ChimerifyConfig {

    /**
     * Built at the end of the static block from the builder that defined every value below;
     * register hands this object to Forge.
     */
    public static final ForgeConfigSpec COMMON_SPEC;

    /**
     * Each compiled default has two roles: it is the default the spec writes into the TOML, and it
     * is the fallback used by the OrDefault and FromNbt helpers when a handle is null or a tag
     * lacks the key.
     */
    private static final int    DEFAULT_STOMACH_CAPACITY          = 5;
    private static final int    DEFAULT_SMALL_MOB_TIME_MINUTES   = 5;
    private static final int    DEFAULT_MEDIUM_MOB_TIME_MINUTES  = 20;
    private static final int    DEFAULT_LARGE_MOB_TIME_MINUTES   = 90;
    private static final int    DEFAULT_BOSS_MOB_TIME_MINUTES   = 180;
    /**
     * With these defaults, a hit leaving 50% HP changes nothing, one leaving 20% falls between the
     * thresholds and rewinds 5% of the required time, and one leaving 3% triggers collapse.
     */
    private static final double DEFAULT_DIGEST_DAMAGE_SAFE_HP_THRESHOLD = 0.30D;
    private static final double DEFAULT_DIGEST_DAMAGE_COLLAPSE_HP_THRESHOLD = 0.05D;
    private static final double DEFAULT_DIGEST_DAMAGE_REWIND_PERCENT = 0.05D;
    private static final int    DEFAULT_DIGEST_DAMAGE_EFFECT_COOLDOWN_TICKS = 20;
    private static final int    DEFAULT_ANCHOR_RADIUS_BLOCKS      = 20;
    /**
     * Fractions in 0 to 1, so the default 0.50 removes half the speed and 0.30 removes 30% of
     * attack damage.
     */
    private static final double DEFAULT_SPEED_PENALTY             = 0.50D;
    private static final double DEFAULT_DAMAGE_PENALTY            = 0.30D;
    private static final boolean DEFAULT_LOSE_ALL_ON_DEATH        = true;
    private static final boolean DEFAULT_CHIMERA_VS_CHIMERA_ONLY  = true;

    // Sanity config defaults
    private static final int     DEFAULT_HUMANITY_LOSS_PER_PART  = 10;    // Humanity lost per active chimera part
    /**
     * Consulted only through isBeastBlocksCrafting, which may return an applied record's value
     * instead of this one.
     */
    private static final boolean DEFAULT_BEAST_BLOCKS_CRAFTING   = true;  // Beast block crafting/container access
    private static final boolean DEFAULT_BIOME_INFECTION_ENABLED = true;  // Enable biome infection system
    private static final int     DEFAULT_BIOME_REQUIRED_MINUTES  = 10;    // Minutes in biome before infection starts

    // Networking / part tree limits (prod-safe defaults)
    private static final int     DEFAULT_MAX_CUBES_PER_PART      = 8192;
    /**
     * Stored as a double here and in the record, but getMaxCubeSize hands it out as a float.
     */
    private static final double  DEFAULT_MAX_CUBE_SIZE           = 256.0D;
    private static final boolean DEFAULT_SHOW_CONNECTION_TRIANGLES = false;

    // Digestion
    public static ForgeConfigSpec.IntValue STOMACH_CAPACITY;
    public static ForgeConfigSpec.IntValue SMALL_MOB_TIME_MINUTES;
    public static ForgeConfigSpec.IntValue MEDIUM_MOB_TIME_MINUTES;
    public static ForgeConfigSpec.IntValue LARGE_MOB_TIME_MINUTES;
    public static ForgeConfigSpec.IntValue BOSS_MOB_TIME_MINUTES;
    public static ForgeConfigSpec.DoubleValue DIGEST_DAMAGE_SAFE_HP_THRESHOLD;
    public static ForgeConfigSpec.DoubleValue DIGEST_DAMAGE_COLLAPSE_HP_THRESHOLD;
    public static ForgeConfigSpec.DoubleValue DIGEST_DAMAGE_REWIND_PERCENT;
    public static ForgeConfigSpec.IntValue DIGEST_DAMAGE_EFFECT_COOLDOWN_TICKS;

    // Incubation
    public static ForgeConfigSpec.IntValue    ANCHOR_RADIUS_BLOCKS;
    public static ForgeConfigSpec.DoubleValue SPEED_PENALTY;
    public static ForgeConfigSpec.DoubleValue DAMAGE_PENALTY;

    // PvP
    public static ForgeConfigSpec.BooleanValue LOSE_ALL_ON_DEATH;
    public static ForgeConfigSpec.BooleanValue CHIMERA_VS_CHIMERA_ONLY;

    // Sanity
    public static ForgeConfigSpec.IntValue     HUMANITY_LOSS_PER_PART;
    /**
     * Boolean handles are created with define, which takes no range, unlike the numeric
     * defineInRange handles.
     */
    public static ForgeConfigSpec.BooleanValue BEAST_BLOCKS_CRAFTING;

    // Biome Infection
    public static ForgeConfigSpec.BooleanValue BIOME_INFECTION_ENABLED;
    public static ForgeConfigSpec.IntValue     BIOME_REQUIRED_MINUTES;

    // Networking / part tree
    public static ForgeConfigSpec.IntValue MAX_CUBES_PER_PART;
    public static ForgeConfigSpec.DoubleValue MAX_CUBE_SIZE;

    // Visual / debug rendering
    public static ForgeConfigSpec.BooleanValue SHOW_CONNECTION_TRIANGLES;

    /**
     * Volatile, so a record set on one thread is seen by getters on another; null means no applied
     * record and the getters read the local config.
     */
    private static volatile RuntimeValues runtimeOverrideFromServer = null;

    static {
        // Each push opens a TOML section and its matching pop closes it; a missing pop would nest
        // the next section inside the previous one and change the path of every key after it.
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        // ─── Digestion ───────────────────────────────────────────────────────

        builder.comment("=== Chimerify Common Configuration ===")
                .push("digestion");

        // Stored at digestion.stomach_capacity; the spec accepts 1 to 20.
        STOMACH_CAPACITY = builder
                .comment("Maximum simultaneous digesting entities (stomach slots)")
                .defineInRange("stomach_capacity", DEFAULT_STOMACH_CAPACITY, 1, 20);

        // The upper bound 24 * 60 = 1440 minutes, one day, is shared by all four size classes.
        SMALL_MOB_TIME_MINUTES = builder
                .comment("Digestion online-time (min) for small mobs: height < 0.8")
                .defineInRange("small_mob_time_minutes", DEFAULT_SMALL_MOB_TIME_MINUTES, 1, 24 * 60);

        MEDIUM_MOB_TIME_MINUTES = builder
                .comment("Digestion online-time (min) for medium mobs: 0.8 <= height < 1.8")
                .defineInRange("medium_mob_time_minutes", DEFAULT_MEDIUM_MOB_TIME_MINUTES, 1, 24 * 60);

        LARGE_MOB_TIME_MINUTES = builder
                .comment("Digestion online-time (min) for large mobs: height >= 1.8")
                .defineInRange("large_mob_time_minutes", DEFAULT_LARGE_MOB_TIME_MINUTES, 1, 24 * 60);

        BOSS_MOB_TIME_MINUTES = builder
                .comment("Digestion online-time (min) for boss mobs (implements Boss interface)")
                .defineInRange("boss_mob_time_minutes", DEFAULT_BOSS_MOB_TIME_MINUTES, 1, 24 * 60);

        // The spec checks this and the collapse threshold separately, each within 0 to 1, so it
        // does not enforce that collapse lies below safe.
        DIGEST_DAMAGE_SAFE_HP_THRESHOLD = builder
                .comment("No digestion penalty is applied when post-hit HP ratio is at or above this threshold")
                .defineInRange("digest_damage_safe_hp_threshold", DEFAULT_DIGEST_DAMAGE_SAFE_HP_THRESHOLD, 0.0D, 1.0D);

        DIGEST_DAMAGE_COLLAPSE_HP_THRESHOLD = builder
                .comment("Full stomach collapse is applied when post-hit HP ratio is below this threshold")
                .defineInRange("digest_damage_collapse_hp_threshold", DEFAULT_DIGEST_DAMAGE_COLLAPSE_HP_THRESHOLD, 0.0D, 1.0D);

        DIGEST_DAMAGE_REWIND_PERCENT = builder
                .comment("When post-hit HP is below safe threshold but above collapse threshold, rewind this fraction of required digestion time")
                .defineInRange("digest_damage_rewind_percent", DEFAULT_DIGEST_DAMAGE_REWIND_PERCENT, 0.0D, 1.0D);

        // Range 0 to 1200 ticks; 1200 ticks is one minute at the game's 20 ticks per second.
        DIGEST_DAMAGE_EFFECT_COOLDOWN_TICKS = builder
                .comment("Cooldown in ticks between non-lethal digestion penalty effects")
                .defineInRange("digest_damage_effect_cooldown_ticks", DEFAULT_DIGEST_DAMAGE_EFFECT_COOLDOWN_TICKS, 0, 1200);

        builder.pop();

        // ─── Incubation ───────────────────────────────────────────────────────

        builder.push("incubation");

        // Accepted range 1 to 256 blocks.
        ANCHOR_RADIUS_BLOCKS = builder
                .comment("Block radius the player must stay within during incubation (Variant B)")
                .defineInRange("anchor_radius_blocks", DEFAULT_ANCHOR_RADIUS_BLOCKS, 1, 256);

        SPEED_PENALTY = builder
                .comment("Speed debuff multiplier during incubation (Variant A). 0.5 = -50%")
                .defineInRange("speed_penalty", DEFAULT_SPEED_PENALTY, 0.0D, 1.0D);

        DAMAGE_PENALTY = builder
                .comment("Attack damage debuff multiplier during incubation (Variant A). 0.3 = -30%")
                .defineInRange("damage_penalty", DEFAULT_DAMAGE_PENALTY, 0.0D, 1.0D);

        builder.pop();

        // ─── PvP ──────────────────────────────────────────────────────────────

        builder.push("pvp");

        // Stored at pvp.lose_all_on_death in the TOML.
        LOSE_ALL_ON_DEATH = builder
                .comment("If true, dying drops full ChimerifyData (backpack + active chimera). If false, only active chimera.")
                .define("lose_all_on_death", DEFAULT_LOSE_ALL_ON_DEATH);

        CHIMERA_VS_CHIMERA_ONLY = builder
                .comment("If true, PvP flesh only drops from players with at least one active chimera part")
                .define("chimera_vs_chimera_only", DEFAULT_CHIMERA_VS_CHIMERA_ONLY);

        builder.pop();

        // ─── Sanity ───────────────────────────────────────────────────────────

        builder.push("sanity");
        // Range 1 to 100; by the stated formula the default 10 gives 100 - 3 * 10 = 70 humanity
        // for three parts, while the maximum 100 drops humanity to 0 with a single part.
        HUMANITY_LOSS_PER_PART = builder
                .comment("Humanity points lost per active chimera part. Formula: humanity = 100 - (parts * this)")
                .defineInRange("humanity_loss_per_part", DEFAULT_HUMANITY_LOSS_PER_PART, 1, 100);
        BEAST_BLOCKS_CRAFTING = builder
                .comment("If true, Beast-tier players (<10% humanity) cannot open containers or crafting tables")
                .define("beast_blocks_crafting", DEFAULT_BEAST_BLOCKS_CRAFTING);
        builder.pop();

        // ─── Biome Infection ──────────────────────────────────────────────────

        builder.push("biome_infection");
        BIOME_INFECTION_ENABLED = builder
                .comment("Enable the biome infection system")
                .define("enabled", DEFAULT_BIOME_INFECTION_ENABLED);
        // Range 1 to 120 minutes, at most two hours.
        BIOME_REQUIRED_MINUTES = builder
                .comment("Minutes of continuous biome presence before infection effects trigger")
                .defineInRange("required_minutes", DEFAULT_BIOME_REQUIRED_MINUTES, 1, 120);
        builder.pop();

        // ─── Networking ───────────────────────────────────────────────────────

        builder.push("networking");
        // Range 1 to 100_000 cubes, with the default 8192 well inside it.
        MAX_CUBES_PER_PART = builder
                .comment("Max cubes allowed in full ChimerifyPart tree (server-side sanity check, prod-safe default)")
                .defineInRange("max_cubes_per_part", DEFAULT_MAX_CUBES_PER_PART, 1, 100_000);
        // Range 1.0 to 4096.0; whole numbers in this range are exact as float, so the cast in
        // getMaxCubeSize keeps them unchanged.
        MAX_CUBE_SIZE = builder
                .comment("Max allowed size (X/Y/Z) for a single cube in a ChimerifyPart (prod-safe default)")
                .defineInRange("max_cube_size", DEFAULT_MAX_CUBE_SIZE, 1.0D, 4096.0D);
        builder.pop();

        // ─── Visual ───────────────────────────────────────────────────────────

        builder.push("visual");
        SHOW_CONNECTION_TRIANGLES = builder
                .comment("Draw debug triangle connections between parent and child chimera parts in world render (disabled by default)")
                .define("show_connection_triangles", DEFAULT_SHOW_CONNECTION_TRIANGLES);
        builder.pop();

        // Every define must happen before build; handles defined after this call would not belong
        // to COMMON_SPEC.
        COMMON_SPEC = builder.build();
    }

    // ─── Registration ─────────────────────────────────────────────────────────

    public static void register() {
        // Registers the spec as a COMMON config under the fixed file name chimerify-common.toml;
        // calling this static method initializes the class first, so COMMON_SPEC is already built
        // here.
        ModLoadingContext.get().registerConfig(
                ModConfig.Type.COMMON, COMMON_SPEC, "chimerify-common.toml");
    }

    /**
     * Reads every local handle into a new immutable record. Arguments are positional, so a new
     * setting must be added at the same position here, in the record header, in toNbt and in
     * fromNbt.
     */
    public static RuntimeValues snapshotFromLocalConfig() {
        return new RuntimeValues(
                intOrDefault(STOMACH_CAPACITY, DEFAULT_STOMACH_CAPACITY),
                intOrDefault(SMALL_MOB_TIME_MINUTES, DEFAULT_SMALL_MOB_TIME_MINUTES),
                intOrDefault(MEDIUM_MOB_TIME_MINUTES, DEFAULT_MEDIUM_MOB_TIME_MINUTES),
                intOrDefault(LARGE_MOB_TIME_MINUTES, DEFAULT_LARGE_MOB_TIME_MINUTES),
                intOrDefault(BOSS_MOB_TIME_MINUTES, DEFAULT_BOSS_MOB_TIME_MINUTES),
                doubleOrDefault(DIGEST_DAMAGE_SAFE_HP_THRESHOLD, DEFAULT_DIGEST_DAMAGE_SAFE_HP_THRESHOLD),
                doubleOrDefault(DIGEST_DAMAGE_COLLAPSE_HP_THRESHOLD, DEFAULT_DIGEST_DAMAGE_COLLAPSE_HP_THRESHOLD),
                doubleOrDefault(DIGEST_DAMAGE_REWIND_PERCENT, DEFAULT_DIGEST_DAMAGE_REWIND_PERCENT),
                intOrDefault(DIGEST_DAMAGE_EFFECT_COOLDOWN_TICKS, DEFAULT_DIGEST_DAMAGE_EFFECT_COOLDOWN_TICKS),
                intOrDefault(ANCHOR_RADIUS_BLOCKS, DEFAULT_ANCHOR_RADIUS_BLOCKS),
                doubleOrDefault(SPEED_PENALTY, DEFAULT_SPEED_PENALTY),
                doubleOrDefault(DAMAGE_PENALTY, DEFAULT_DAMAGE_PENALTY),
                boolOrDefault(LOSE_ALL_ON_DEATH, DEFAULT_LOSE_ALL_ON_DEATH),
                boolOrDefault(CHIMERA_VS_CHIMERA_ONLY, DEFAULT_CHIMERA_VS_CHIMERA_ONLY),
                intOrDefault(HUMANITY_LOSS_PER_PART, DEFAULT_HUMANITY_LOSS_PER_PART),
                boolOrDefault(BEAST_BLOCKS_CRAFTING, DEFAULT_BEAST_BLOCKS_CRAFTING),
                boolOrDefault(BIOME_INFECTION_ENABLED, DEFAULT_BIOME_INFECTION_ENABLED),
                intOrDefault(BIOME_REQUIRED_MINUTES, DEFAULT_BIOME_REQUIRED_MINUTES),
                intOrDefault(MAX_CUBES_PER_PART, DEFAULT_MAX_CUBES_PER_PART),
                doubleOrDefault(MAX_CUBE_SIZE, DEFAULT_MAX_CUBE_SIZE),
                boolOrDefault(SHOW_CONNECTION_TRIANGLES, DEFAULT_SHOW_CONNECTION_TRIANGLES)
        );
    }

    public static RuntimeValues getRuntimeValues() {
        // Reads the volatile field once into a local, so a clear on another thread between the
        // null test and the return cannot make this method return null.
        RuntimeValues override = runtimeOverrideFromServer;
        // Without an applied record, each call, and so each getter below, builds a new snapshot
        // from the local handles.
        return override != null ? override : snapshotFromLocalConfig();
    }

    public static void applyServerRuntimeValues(RuntimeValues values) {
        // Any record, including null, replaces the current one; passing null has the same effect
        // as clearServerRuntimeValues.
        runtimeOverrideFromServer = values;
    }

    public static void clearServerRuntimeValues() {
        // Getters go back to the local file on their next call.
        runtimeOverrideFromServer = null;
    }

    /**
     * Each getter fetches a whole record and returns one component, so two getters called in turn
     * can read different records if one is applied or cleared between them.
     */
    public static int getStomachCapacity() {
        return getRuntimeValues().stomachCapacity();
    }

    public static int getSmallMobTimeMinutes() {
        return getRuntimeValues().smallMobTimeMinutes();
    }

    public static int getMediumMobTimeMinutes() {
        return getRuntimeValues().mediumMobTimeMinutes();
    }

    public static int getLargeMobTimeMinutes() {
        return getRuntimeValues().largeMobTimeMinutes();
    }

    public static int getBossMobTimeMinutes() {
        return getRuntimeValues().bossMobTimeMinutes();
    }

    public static double getDigestDamageSafeHpThreshold() {
        return getRuntimeValues().digestDamageSafeHpThreshold();
    }

    public static double getDigestDamageCollapseHpThreshold() {
        return getRuntimeValues().digestDamageCollapseHpThreshold();
    }

    public static double getDigestDamageRewindPercent() {
        return getRuntimeValues().digestDamageRewindPercent();
    }

    public static int getDigestDamageEffectCooldownTicks() {
        return getRuntimeValues().digestDamageEffectCooldownTicks();
    }

    public static int getAnchorRadiusBlocks() {
        return getRuntimeValues().anchorRadiusBlocks();
    }

    public static double getSpeedPenalty() {
        return getRuntimeValues().speedPenalty();
    }

    public static double getDamagePenalty() {
        return getRuntimeValues().damagePenalty();
    }

    public static boolean isLoseAllOnDeath() {
        return getRuntimeValues().loseAllOnDeath();
    }

    public static boolean isChimeraVsChimeraOnly() {
        return getRuntimeValues().chimeraVsChimeraOnly();
    }

    public static int getHumanityLossPerPart() {
        return getRuntimeValues().humanityLossPerPart();
    }

    public static boolean isBeastBlocksCrafting() {
        return getRuntimeValues().beastBlocksCrafting();
    }

    public static boolean isBiomeInfectionEnabled() {
        return getRuntimeValues().biomeInfectionEnabled();
    }

    public static int getBiomeRequiredMinutes() {
        return getRuntimeValues().biomeRequiredMinutes();
    }

    public static int getMaxCubesPerPart() {
        return getRuntimeValues().maxCubesPerPart();
    }

    public static float getMaxCubeSize() {
        // Narrows the stored double to float for callers.
        return (float) getRuntimeValues().maxCubeSize();
    }

    public static boolean isShowConnectionTriangles() {
        return getRuntimeValues().showConnectionTriangles();
    }

    private static int intOrDefault(ForgeConfigSpec.IntValue value, int fallback) {
        // Uses the fallback only when the handle itself is null; a non-null handle's get result is
        // returned as is.
        return value != null ? value.get() : fallback;
    }

    private static double doubleOrDefault(ForgeConfigSpec.DoubleValue value, double fallback) {
        return value != null ? value.get() : fallback;
    }

    private static boolean boolOrDefault(ForgeConfigSpec.BooleanValue value, boolean fallback) {
        return value != null ? value.get() : fallback;
    }

    private static int intFromNbt(CompoundTag tag, String key, int fallback) {
        // Returns the m_128451_ value only when m_128425_(key, 99) holds; otherwise it returns the
        // compiled default, not the local config value.
        return tag.m_128425_(key, 99) ? tag.m_128451_(key) : fallback;
    }

    private static double doubleFromNbt(CompoundTag tag, String key, double fallback) {
        // Same pattern as intFromNbt, reading the value through m_128459_.
        return tag.m_128425_(key, 99) ? tag.m_128459_(key) : fallback;
    }

    private static boolean boolFromNbt(CompoundTag tag, String key, boolean fallback) {
        // Same pattern with the type argument 1 and m_128471_ as the reader.
        return tag.m_128425_(key, 1) ? tag.m_128471_(key) : fallback;
    }

    /**
     * Immutable snapshot of all 21 settings; the component order must match the positional
     * arguments in snapshotFromLocalConfig and fromNbt.
     */
    public record RuntimeValues(
            int stomachCapacity,
            int smallMobTimeMinutes,
            int mediumMobTimeMinutes,
            int largeMobTimeMinutes,
            int bossMobTimeMinutes,
            double digestDamageSafeHpThreshold,
            double digestDamageCollapseHpThreshold,
            double digestDamageRewindPercent,
            int digestDamageEffectCooldownTicks,
            int anchorRadiusBlocks,
            double speedPenalty,
            double damagePenalty,
            boolean loseAllOnDeath,
            boolean chimeraVsChimeraOnly,
            int humanityLossPerPart,
            boolean beastBlocksCrafting,
            boolean biomeInfectionEnabled,
            int biomeRequiredMinutes,
            int maxCubesPerPart,
            double maxCubeSize,
            boolean showConnectionTriangles
    ) {
        /**
         * NBT keys reuse the TOML leaf names without section prefixes; toNbt and fromNbt must use
         * the same constant for each component, or a written value would read back as its default.
         */
        private static final String K_STOMACH_CAPACITY = "stomach_capacity";
        private static final String K_SMALL_MOB_TIME_MINUTES = "small_mob_time_minutes";
        private static final String K_MEDIUM_MOB_TIME_MINUTES = "medium_mob_time_minutes";
        private static final String K_LARGE_MOB_TIME_MINUTES = "large_mob_time_minutes";
        private static final String K_BOSS_MOB_TIME_MINUTES = "boss_mob_time_minutes";
        private static final String K_DIGEST_DAMAGE_SAFE_HP_THRESHOLD = "digest_damage_safe_hp_threshold";
        private static final String K_DIGEST_DAMAGE_COLLAPSE_HP_THRESHOLD = "digest_damage_collapse_hp_threshold";
        private static final String K_DIGEST_DAMAGE_REWIND_PERCENT = "digest_damage_rewind_percent";
        private static final String K_DIGEST_DAMAGE_EFFECT_COOLDOWN_TICKS = "digest_damage_effect_cooldown_ticks";
        private static final String K_ANCHOR_RADIUS_BLOCKS = "anchor_radius_blocks";
        private static final String K_SPEED_PENALTY = "speed_penalty";
        private static final String K_DAMAGE_PENALTY = "damage_penalty";
        private static final String K_LOSE_ALL_ON_DEATH = "lose_all_on_death";
        private static final String K_CHIMERA_VS_CHIMERA_ONLY = "chimera_vs_chimera_only";
        private static final String K_HUMANITY_LOSS_PER_PART = "humanity_loss_per_part";
        private static final String K_BEAST_BLOCKS_CRAFTING = "beast_blocks_crafting";
        /**
         * Differs from the TOML leaf name enabled under biome_infection, because the tag has no
         * sections to tell keys apart.
         */
        private static final String K_BIOME_INFECTION_ENABLED = "biome_infection_enabled";
        private static final String K_BIOME_REQUIRED_MINUTES = "biome_required_minutes";
        private static final String K_MAX_CUBES_PER_PART = "max_cubes_per_part";
        private static final String K_MAX_CUBE_SIZE = "max_cube_size";
        private static final String K_SHOW_CONNECTION_TRIANGLES = "show_connection_triangles";

        /**
         * Writes each of the 21 components into a fresh tag under its K_ key, with m_128405_ for
         * int components, m_128347_ for double components and m_128379_ for boolean components.
         */
        public CompoundTag toNbt() {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_(K_STOMACH_CAPACITY, stomachCapacity);
            tag.m_128405_(K_SMALL_MOB_TIME_MINUTES, smallMobTimeMinutes);
            tag.m_128405_(K_MEDIUM_MOB_TIME_MINUTES, mediumMobTimeMinutes);
            tag.m_128405_(K_LARGE_MOB_TIME_MINUTES, largeMobTimeMinutes);
            tag.m_128405_(K_BOSS_MOB_TIME_MINUTES, bossMobTimeMinutes);
            tag.m_128347_(K_DIGEST_DAMAGE_SAFE_HP_THRESHOLD, digestDamageSafeHpThreshold);
            tag.m_128347_(K_DIGEST_DAMAGE_COLLAPSE_HP_THRESHOLD, digestDamageCollapseHpThreshold);
            tag.m_128347_(K_DIGEST_DAMAGE_REWIND_PERCENT, digestDamageRewindPercent);
            tag.m_128405_(K_DIGEST_DAMAGE_EFFECT_COOLDOWN_TICKS, digestDamageEffectCooldownTicks);
            tag.m_128405_(K_ANCHOR_RADIUS_BLOCKS, anchorRadiusBlocks);
            tag.m_128347_(K_SPEED_PENALTY, speedPenalty);
            tag.m_128347_(K_DAMAGE_PENALTY, damagePenalty);
            tag.m_128379_(K_LOSE_ALL_ON_DEATH, loseAllOnDeath);
            tag.m_128379_(K_CHIMERA_VS_CHIMERA_ONLY, chimeraVsChimeraOnly);
            tag.m_128405_(K_HUMANITY_LOSS_PER_PART, humanityLossPerPart);
            tag.m_128379_(K_BEAST_BLOCKS_CRAFTING, beastBlocksCrafting);
            tag.m_128379_(K_BIOME_INFECTION_ENABLED, biomeInfectionEnabled);
            tag.m_128405_(K_BIOME_REQUIRED_MINUTES, biomeRequiredMinutes);
            tag.m_128405_(K_MAX_CUBES_PER_PART, maxCubesPerPart);
            tag.m_128347_(K_MAX_CUBE_SIZE, maxCubeSize);
            tag.m_128379_(K_SHOW_CONNECTION_TRIANGLES, showConnectionTriangles);
            return tag;
        }

        public static RuntimeValues fromNbt(CompoundTag tag) {
            // A null tag yields the local config snapshot, whereas a non-null tag that lacks keys
            // gets the compiled defaults for them, so an empty tag produces all DEFAULT_ values
            // whatever the local file says.
            if (tag == null) {
                return snapshotFromLocalConfig();
            }
            // Values are taken as stored, without the spec's ranges, so a tag holding
            // stomach_capacity 50 yields 50 even though the TOML accepts at most 20.
            return new RuntimeValues(
                    intFromNbt(tag, K_STOMACH_CAPACITY, DEFAULT_STOMACH_CAPACITY),
                    intFromNbt(tag, K_SMALL_MOB_TIME_MINUTES, DEFAULT_SMALL_MOB_TIME_MINUTES),
                    intFromNbt(tag, K_MEDIUM_MOB_TIME_MINUTES, DEFAULT_MEDIUM_MOB_TIME_MINUTES),
                    intFromNbt(tag, K_LARGE_MOB_TIME_MINUTES, DEFAULT_LARGE_MOB_TIME_MINUTES),
                    intFromNbt(tag, K_BOSS_MOB_TIME_MINUTES, DEFAULT_BOSS_MOB_TIME_MINUTES),
                    doubleFromNbt(tag, K_DIGEST_DAMAGE_SAFE_HP_THRESHOLD, DEFAULT_DIGEST_DAMAGE_SAFE_HP_THRESHOLD),
                    doubleFromNbt(tag, K_DIGEST_DAMAGE_COLLAPSE_HP_THRESHOLD, DEFAULT_DIGEST_DAMAGE_COLLAPSE_HP_THRESHOLD),
                    doubleFromNbt(tag, K_DIGEST_DAMAGE_REWIND_PERCENT, DEFAULT_DIGEST_DAMAGE_REWIND_PERCENT),
                    intFromNbt(tag, K_DIGEST_DAMAGE_EFFECT_COOLDOWN_TICKS, DEFAULT_DIGEST_DAMAGE_EFFECT_COOLDOWN_TICKS),
                    intFromNbt(tag, K_ANCHOR_RADIUS_BLOCKS, DEFAULT_ANCHOR_RADIUS_BLOCKS),
                    doubleFromNbt(tag, K_SPEED_PENALTY, DEFAULT_SPEED_PENALTY),
                    doubleFromNbt(tag, K_DAMAGE_PENALTY, DEFAULT_DAMAGE_PENALTY),
                    boolFromNbt(tag, K_LOSE_ALL_ON_DEATH, DEFAULT_LOSE_ALL_ON_DEATH),
                    boolFromNbt(tag, K_CHIMERA_VS_CHIMERA_ONLY, DEFAULT_CHIMERA_VS_CHIMERA_ONLY),
                    intFromNbt(tag, K_HUMANITY_LOSS_PER_PART, DEFAULT_HUMANITY_LOSS_PER_PART),
                    boolFromNbt(tag, K_BEAST_BLOCKS_CRAFTING, DEFAULT_BEAST_BLOCKS_CRAFTING),
                    boolFromNbt(tag, K_BIOME_INFECTION_ENABLED, DEFAULT_BIOME_INFECTION_ENABLED),
                    intFromNbt(tag, K_BIOME_REQUIRED_MINUTES, DEFAULT_BIOME_REQUIRED_MINUTES),
                    intFromNbt(tag, K_MAX_CUBES_PER_PART, DEFAULT_MAX_CUBES_PER_PART),
                    doubleFromNbt(tag, K_MAX_CUBE_SIZE, DEFAULT_MAX_CUBE_SIZE),
                    boolFromNbt(tag, K_SHOW_CONNECTION_TRIANGLES, DEFAULT_SHOW_CONNECTION_TRIANGLES)
            );
        }
    }
}
