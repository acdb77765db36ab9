/*
 * Plays out a 40-tick effect that moves biomass from a victim entity to a player. create builds it
 * on the server at the victim's position, with the player's id, the victim's type id, a random
 * seed and a fixed body target. Values a client needs travel in synced entity data, while the
 * start position and a double-precision target stay in plain fields that m_7380_ saves and m_7378_
 * reads back. Before MAX_AGE the progress methods turn age plus partialTick into phase fractions.
 * At MAX_AGE the client fires a collection hook once, and the server credits the biomass amount to
 * the player once and then calls m_146870_.
 */
package net.beldavel.chimerify.core.entity;

import net.beldavel.chimerify.core.client.hooks.ClientOnlyHooks;
import net.beldavel.chimerify.core.common.proxy.ChimeraBodyProxy;
import net.beldavel.chimerify.core.network.s2c.SyncInventoryS2CPacket;
import net.beldavel.chimerify.core.player.capability.ChimerifyProvider;
import net.beldavel.chimerify.core.registry.entity.ModEntities;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public class MorphAcquisitionEntity extends Entity {

    /**
     * Defaults to -1 in m_8097_; the tick resolves it through m_6815_ and grants only when that
     * yields a ServerPlayer.
     */
    private static final EntityDataAccessor<Integer> TARGET_PLAYER_ID =
            SynchedEntityData.m_135353_(MorphAcquisitionEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Kept as a string so it can sync; getSourceTypeId parses it into a ResourceLocation on each
     * call.
     */
    private static final EntityDataAccessor<String> SOURCE_TYPE_ID =
            SynchedEntityData.m_135353_(MorphAcquisitionEntity.class, EntityDataSerializers.f_135030_);

    private static final EntityDataAccessor<Integer> SEED =
            SynchedEntityData.m_135353_(MorphAcquisitionEntity.class, EntityDataSerializers.f_135028_);

    /**
     * The synced target has float precision; setFixedTargetPos narrows the double position, so a
     * client's end point can differ slightly from lastKnownTargetPos.
     */
    private static final EntityDataAccessor<Float> TARGET_X =
            SynchedEntityData.m_135353_(MorphAcquisitionEntity.class, EntityDataSerializers.f_135029_);

    private static final EntityDataAccessor<Float> TARGET_Y =
            SynchedEntityData.m_135353_(MorphAcquisitionEntity.class, EntityDataSerializers.f_135029_);

    private static final EntityDataAccessor<Float> TARGET_Z =
            SynchedEntityData.m_135353_(MorphAcquisitionEntity.class, EntityDataSerializers.f_135029_);

    private static final EntityDataAccessor<Integer> BIOMASS_AMOUNT =
            SynchedEntityData.m_135353_(MorphAcquisitionEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Lifetime in ticks: every phase window below ends by 40, and the payout runs on the first
     * tick the age reaches it.
     */
    public static final int MAX_AGE = 40;

    private double startX;
    private double startY;
    private double startZ;

    /**
     * Server-side double-precision target, null until setFixedTargetPos runs; it is also written
     * to and read from the save tag.
     */
    private Vec3 lastKnownTargetPos;

    /**
     * clientConsumed is never saved, so it only stops repeat hook calls within one client copy;
     * granted is saved, so a loaded entity that already paid out does not pay again.
     */
    private boolean clientConsumed;
    private boolean granted;

    public MorphAcquisitionEntity(EntityType<? extends MorphAcquisitionEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.f_19811_ = true;
    }

    public static MorphAcquisitionEntity create(ServerLevel level, Entity victim, Player player) {
        MorphAcquisitionEntity acquisition =
                new MorphAcquisitionEntity(ModEntities.MORPH_ACQUISITION.get(), level);

        // The victim's coordinates serve both as the stored start and as the entity's placement
        // through m_6034_.
        acquisition.setStart(victim.m_20185_(), victim.m_20186_(), victim.m_20189_());
        acquisition.m_6034_(acquisition.startX, acquisition.startY, acquisition.startZ);
        acquisition.setTargetPlayerId(player.m_19879_());

        ResourceLocation loc = EntityType.m_20613_(victim.m_6095_());
        // Falls back to the same default that m_8097_ defines when the registry lookup returns
        // null.
        acquisition.setSourceTypeId(loc != null ? loc.toString() : "minecraft:pig");
        acquisition.setOrbSeed(level.f_46441_.m_188502_());

        Vec3 targetPos = getBodyTargetPos(player);
        // The target is sampled once here, so later player movement does not change it.
        acquisition.setFixedTargetPos(targetPos);

        if (victim instanceof LivingEntity living) {
            acquisition.m_146922_(living.f_20883_);
        } else {
            acquisition.m_146922_(victim.m_146908_());
        }

        // The biomass amount stays at the defined 0; setBiomassAmount sets what the payout will
        // add.
        return acquisition;
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(TARGET_PLAYER_ID, -1);
        this.f_19804_.m_135372_(SOURCE_TYPE_ID, "minecraft:pig");
        this.f_19804_.m_135372_(SEED, 0);
        this.f_19804_.m_135372_(TARGET_X, 0.0F);
        this.f_19804_.m_135372_(TARGET_Y, 0.0F);
        this.f_19804_.m_135372_(TARGET_Z, 0.0F);
        this.f_19804_.m_135372_(BIOMASS_AMOUNT, 0);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        this.startX = tag.m_128459_("StartX");
        this.startY = tag.m_128459_("StartY");
        this.startZ = tag.m_128459_("StartZ");

        this.f_19804_.m_135381_(TARGET_PLAYER_ID, tag.m_128451_("TargetPlayerId"));
        this.f_19804_.m_135381_(SOURCE_TYPE_ID, tag.m_128461_("SourceTypeId"));
        this.f_19804_.m_135381_(SEED, tag.m_128451_("Seed"));
        this.f_19804_.m_135381_(BIOMASS_AMOUNT, tag.m_128451_("BiomassAmount"));

        this.granted = tag.m_128471_("Granted");

        // Target keys are only written when a target exists. Without them lastKnownTargetPos stays
        // null and rendering holds at the start position. A loaded target is synced again too.
        if (tag.m_128441_("TargetX")) {
            setFixedTargetPos(new Vec3(
                    tag.m_128459_("TargetX"),
                    tag.m_128459_("TargetY"),
                    tag.m_128459_("TargetZ")
            ));
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128347_("StartX", this.startX);
        tag.m_128347_("StartY", this.startY);
        tag.m_128347_("StartZ", this.startZ);
        tag.m_128405_("TargetPlayerId", getTargetPlayerId());
        tag.m_128359_("SourceTypeId", getSourceTypeId().toString());
        tag.m_128405_("Seed", getOrbSeed());
        tag.m_128405_("BiomassAmount", getBiomassAmount());
        tag.m_128379_("Granted", this.granted);

        if (this.lastKnownTargetPos != null) {
            tag.m_128347_("TargetX", this.lastKnownTargetPos.f_82479_);
            tag.m_128347_("TargetY", this.lastKnownTargetPos.f_82480_);
            tag.m_128347_("TargetZ", this.lastKnownTargetPos.f_82481_);
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        // Both sides enter this branch on every tick from MAX_AGE on. The two flags make each
        // payout happen once, and the early return skips the m_20256_ call.
        if (this.f_19797_ >= MAX_AGE) {
            if (this.m_9236_().f_46443_ && !this.clientConsumed) {
                this.clientConsumed = true;
                ClientOnlyHooks.onMorphAcquisitionCollected(getTargetPlayerId(), getBiomassAmount(), this);
            }

            if (!this.m_9236_().f_46443_ && !this.granted) {
                this.granted = true;

                // An id that resolves to nothing or to a non-player leaves target null, so no
                // biomass is added but granted still stays true.
                Player target = this.m_9236_().m_6815_(getTargetPlayerId()) instanceof Player p ? p : null;
                if (target instanceof ServerPlayer serverPlayer) {
                    serverPlayer.getCapability(ChimerifyProvider.CHIMERA_DATA).ifPresent(data -> {
                        data.addBiomass(getBiomassAmount());
                        // The packet is sent inside the capability callback after addBiomass, so
                        // it is built from data that already includes the amount.
                        SyncInventoryS2CPacket.sendToPlayerLarge(serverPlayer, data);
                    });
                }
            }

            // Only the server calls m_146870_; a client copy only sets clientConsumed and returns.
            if (!this.m_9236_().f_46443_) {
                this.m_146870_();
            }
            return;
        }

        this.m_20256_(Vec3.f_82478_);
    }

    public void setFixedTargetPos(Vec3 pos) {
        this.lastKnownTargetPos = pos;
        // Writes both stores: the double field used for saving and server-side positions, and the
        // synced floats that clients read.
        this.f_19804_.m_135381_(TARGET_X, (float) pos.f_82479_);
        this.f_19804_.m_135381_(TARGET_Y, (float) pos.f_82480_);
        this.f_19804_.m_135381_(TARGET_Z, (float) pos.f_82481_);
    }

    public Vec3 getFixedTargetPos() {
        // Before any target is set, this returns the defined 0, 0, 0.
        return new Vec3(
                this.f_19804_.m_135370_(TARGET_X),
                this.f_19804_.m_135370_(TARGET_Y),
                this.f_19804_.m_135370_(TARGET_Z)
        );
    }

    public void setStart(double x, double y, double z) {
        this.startX = x;
        this.startY = y;
        this.startZ = z;
    }

    public int getTargetPlayerId() {
        return this.f_19804_.m_135370_(TARGET_PLAYER_ID);
    }

    public void setTargetPlayerId(int value) {
        this.f_19804_.m_135381_(TARGET_PLAYER_ID, value);
    }

    public ResourceLocation getSourceTypeId() {
        return new ResourceLocation(this.f_19804_.m_135370_(SOURCE_TYPE_ID));
    }

    public void setSourceTypeId(String value) {
        this.f_19804_.m_135381_(SOURCE_TYPE_ID, value);
    }

    public int getOrbSeed() {
        return this.f_19804_.m_135370_(SEED);
    }

    public void setOrbSeed(int value) {
        this.f_19804_.m_135381_(SEED, value);
    }

    public int getBiomassAmount() {
        return this.f_19804_.m_135370_(BIOMASS_AMOUNT);
    }

    public void setBiomassAmount(int value) {
        this.f_19804_.m_135381_(BIOMASS_AMOUNT, value);
    }

    public float getAppearProgress(float partialTick) {
        // Always 1.0, so the timing has no appear phase.
        return 1.0F;
    }

    public float getBlackenProgress(float partialTick) {
        float age = this.f_19797_ + partialTick;
        // Runs over ages 8 to 18; at age 13 this gives 0.5.
        return remap01(age, 8.0F, 18.0F);
    }

    public float getShatterProgress(float partialTick) {
        float age = this.f_19797_ + partialTick;
        // Runs over ages 18 to 32, starting as blackening ends; age 25 gives 0.5.
        return remap01(age, 18.0F, 32.0F);
    }

    public float getPullProgress(float partialTick) {
        float age = this.f_19797_ + partialTick;
        // Squared so the pull starts slowly: age 26 maps to t = 0.5 and returns 0.25, and age 40
        // reaches 1.0.
        float t = remap01(age, 12.0F, 40.0F);
        return t * t;
    }

    public float getMorphProgress(float partialTick) {
        // Not clamped: age 20 gives 0.5, and a tick at 40 or later gives 1.0 or more.
        return (this.f_19797_ + partialTick) / MAX_AGE;
    }

    public Vec3 getRenderTargetPos(float partialTick) {
        // The start fields and lastKnownTargetPos are set on the server only. A client copy starts
        // where it spawned, the victim's position, which it keeps, and ends at the synced target.
        boolean clientSide = this.m_9236_().f_46443_;
        Vec3 start = clientSide ? this.m_20182_() : new Vec3(this.startX, this.startY, this.startZ);
        // On the server, end falls back to start when no target was set, so the blend never
        // receives null.
        Vec3 end = clientSide ? getFixedTargetPos() : this.lastKnownTargetPos != null ? this.lastKnownTargetPos : start;
        return start.m_165921_(end, getPullProgress(partialTick));
    }

    public static Vec3 getBodyTargetPos(Player player) {
        // A non-null anchor from ChimeraBodyProxy wins. Otherwise the target uses the player's x
        // and z, with y raised by 0.55 of m_20206_, for example 0.99 when m_20206_ returns 1.8.
        Vec3 snapped = ChimeraBodyProxy.getBodyAnchor(player);
        if (snapped != null) {
            return snapped;
        }
        return new Vec3(
                player.m_20185_(),
                player.m_20186_() + (player.m_20206_() * 0.55D),
                player.m_20189_()
        );
    }

    private static float smooth01(float t) {
        return t * t * (3.0F - 2.0F * t);
    }

    private static float clamp01(float v) {
        return v < 0.0F ? 0.0F : Math.min(v, 1.0F);
    }

    private static float remap01(float value, float start, float end) {
        // A zero or reversed window acts as a step, giving 1.0 once value reaches end and 0.0
        // before, which avoids dividing by zero.
        if (end <= start) return value >= end ? 1.0F : 0.0F;
        // Example: value 13 in the window 8 to 18 gives 5 / 10 = 0.5; values outside the window
        // clamp to 0 or 1.
        return clamp01((value - start) / (end - start));
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public boolean m_20068_() {
        return true;
    }

    @Override
    public boolean m_6783_(double distanceSq) {
        return true;
    }
}
