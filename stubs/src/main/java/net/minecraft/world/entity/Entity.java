// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.world.entity;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.CapabilityProvider;
import net.minecraftforge.event.entity.EntityEvent;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The world state of one entity: identity (a process-wide int id and a random UUID), position with
 * the bounding box built from the current dimensions, rotations with their previous-tick copies,
 * motion, pose, flags, Forge's persistent data and capabilities. There is no physics: position
 * changes only through setPos/moveTo (and the few subclasses that move themselves in tick).
 *
 * Construction follows the game's order: fields, dimensions of the STANDING pose, the synched data
 * with m_8097_ (defineSynchedData) filling it, and last gatherCapabilities (posts
 * AttachCapabilitiesEvent). Subclass fields are therefore not yet initialised while m_8097_ and
 * the capability attach run, exactly as in the game.
 */
public class Entity extends CapabilityProvider<Entity> {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.m_216327_();

    private Vec3 position = Vec3.f_82478_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot;
    private float xRot;
    private AABB bb;
    private EntityDimensions dimensions;
    private float eyeHeight;
    private Pose pose = Pose.STANDING;

    /** xo / yo / zo: position at the start of the current tick */
    public double f_19790_;
    public double f_19791_;
    public double f_19792_;
    /** noPhysics */
    public boolean f_19794_;
    /** tickCount */
    public int f_19797_;
    /** entityData */
    protected final SynchedEntityData f_19804_;
    /** noCulling */
    public boolean f_19811_;
    /** yRotO / xRotO: rotations at the start of the current tick */
    public float f_19859_;
    public float f_19860_;
    /** hurtMarked: motion changed by the server and must be sent to the client */
    public boolean f_19864_;
    /** fallDistance */
    public float f_19789_;

    private boolean sprinting;
    private boolean noGravity;
    private boolean invisible;
    @Nullable
    private RemovalReason removalReason;
    @Nullable
    private CompoundTag persistentData;

    public Entity(EntityType<?> type, Level level) {
        super(Entity.class);
        this.type = type;
        this.level = level;
        this.dimensions = m_6972_(Pose.STANDING);
        this.eyeHeight = m_6380_(Pose.STANDING, this.dimensions);
        this.bb = this.dimensions.m_20393_(this.position);
        this.f_19804_ = new SynchedEntityData(this);
        this.m_8097_();
        this.gatherCapabilities();
    }

    // ---------------------------------------------------------------- identity

    /** getId */
    public int m_19879_() { return id; }

    /** setId */
    public void m_20234_(int id) { this.id = id; }

    /** getUUID */
    public UUID m_20148_() { return uuid; }

    /** setUUID */
    public void m_20084_(UUID uuid) { this.uuid = uuid; }

    /** getType */
    public EntityType<?> m_6095_() { return type; }

    /** level() */
    public Level m_9236_() { return level; }

    /** setLevel */
    public void m_284535_(Level level) { this.level = level; }

    /** getServer */
    @Nullable
    public MinecraftServer m_20194_() { return level == null ? null : level.m_7654_(); }

    /** getRandom */
    public RandomSource m_217043_() { return random; }

    /** damageSources */
    public DamageSources m_269291_() { return new DamageSources(); }

    /** getName: the type's name */
    public Component m_7755_() { return type.m_20676_(); }

    /** getDisplayName */
    public Component m_5446_() { return m_7755_(); }

    /** getScoreboardName: the UUID for non-players */
    public String m_6302_() { return uuid.toString(); }

    /** sendSystemMessage: entities other than server players ignore messages */
    public void m_213846_(Component message) { }

    /** getEntityData */
    public SynchedEntityData m_20088_() { return f_19804_; }

    /**
     * saveWithoutId, reduced to what the stand-in keeps of an entity: Forge's capabilities under
     * "ForgeCaps", Forge's persistent data under "ForgeData", then addAdditionalSaveData.
     */
    public CompoundTag m_20240_(CompoundTag tag) {
        tag.m_128365_("ForgeCaps", serializeCaps());
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        m_7380_(tag);
        return tag;
    }

    /** load: reads back what saveWithoutId wrote */
    public void m_20258_(CompoundTag tag) {
        if (tag.m_128441_("ForgeCaps")) deserializeCaps(tag.m_128469_("ForgeCaps"));
        if (tag.m_128441_("ForgeData")) persistentData = tag.m_128469_("ForgeData").m_6426_();
        m_7378_(tag);
    }

    /** Forge: getPersistentData, created on first use */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // ---------------------------------------------------------------- position and box

    /** position */
    public Vec3 m_20182_() { return position; }

    /** getX / getY / getZ */
    public double m_20185_() { return position.f_82479_; }
    public double m_20186_() { return position.f_82480_; }
    public double m_20189_() { return position.f_82481_; }

    /** getEyeY */
    public double m_20188_() { return position.f_82480_ + eyeHeight; }

    /** blockPosition: the block the position lies in */
    public BlockPos m_20183_() {
        return new BlockPos((int) Math.floor(m_20185_()), (int) Math.floor(m_20186_()), (int) Math.floor(m_20189_()));
    }

    /** setPos: moves the entity and rebuilds its box from the current dimensions */
    public void m_6034_(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.bb = dimensions.m_20393_(position);
    }

    /** moveTo(x, y, z, yRot, xRot): places the entity and resets the previous-tick copies */
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        this.f_19790_ = x;
        this.f_19791_ = y;
        this.f_19792_ = z;
        m_146922_(yRot);
        m_146926_(xRot);
        this.f_19859_ = this.yRot;
        this.f_19860_ = this.xRot;
    }

    /** getBoundingBox */
    public AABB m_20191_() { return bb; }

    /** setBoundingBox */
    public void m_20011_(AABB box) { this.bb = box; }

    /** getDeltaMovement */
    public Vec3 m_20184_() { return deltaMovement; }

    /** setDeltaMovement(Vec3) */
    public void m_20256_(Vec3 motion) { this.deltaMovement = motion; }

    /** setDeltaMovement(x, y, z) */
    public void m_20334_(double x, double y, double z) { this.deltaMovement = new Vec3(x, y, z); }

    // ---------------------------------------------------------------- rotation

    /** getYRot / getXRot (degrees) */
    public float m_146908_() { return yRot; }
    public float m_146909_() { return xRot; }

    /** setYRot / setXRot: non-finite values are ignored, as the game does */
    public void m_146922_(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot; }
    public void m_146926_(float xRot) { if (Float.isFinite(xRot)) this.xRot = xRot; }

    /** getYHeadRot: plain entities have no head */
    public float m_6080_() { return 0.0F; }

    /** getLookAngle: unit vector from xRot (pitch) and yRot (yaw), in degrees */
    public Vec3 m_20154_() {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(yRot);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    // ---------------------------------------------------------------- size and pose

    /** getPose */
    public Pose m_20089_() { return pose; }

    /** setPose: the game refreshes dimensions on a pose change */
    public void m_20124_(Pose pose) {
        if (this.pose != pose) {
            this.pose = pose;
            m_6210_();
        }
    }

    /** getDimensions(Pose): the type's size by default */
    public EntityDimensions m_6972_(Pose pose) { return type.m_20680_(); }

    /** getEyeHeight(Pose, EntityDimensions): 85% of the height by default */
    protected float m_6380_(Pose pose, EntityDimensions dimensions) { return dimensions.f_20378_ * 0.85F; }

    /** getEyeHeight */
    public float m_20192_() { return eyeHeight; }

    /** getBbWidth / getBbHeight */
    public float m_20205_() { return dimensions.f_20377_; }
    public float m_20206_() { return dimensions.f_20378_; }

    /**
     * refreshDimensions: computes the size and eye height of the current pose, lets Forge handlers
     * change both through EntityEvent.Size, applies the result and rebuilds the box at the
     * current position.
     */
    public void m_6210_() {
        Pose current = m_20089_();
        EntityDimensions fresh = m_6972_(current);
        EntityEvent.Size event = new EntityEvent.Size(this, current, fresh, m_6380_(current, fresh));
        MinecraftForge.EVENT_BUS.post(event);
        this.dimensions = event.getNewSize();
        this.eyeHeight = event.getNewEyeHeight();
        this.bb = dimensions.m_20393_(position);
    }

    // ---------------------------------------------------------------- flags

    /** isSprinting / setSprinting */
    public boolean m_20142_() { return sprinting; }
    public void m_6858_(boolean sprinting) { this.sprinting = sprinting; }

    /** isNoGravity / setNoGravity */
    public boolean m_20068_() { return noGravity; }
    public void m_20242_(boolean noGravity) { this.noGravity = noGravity; }

    /** isInvisible / setInvisible */
    public boolean m_20145_() { return invisible; }
    public void m_6842_(boolean invisible) { this.invisible = invisible; }

    /** isCrouching */
    public boolean m_6047_() { return pose == Pose.CROUCHING; }

    /** canChangeDimensions */
    public boolean m_6072_() { return true; }

    /** getVehicle: nothing rides anything in the stand-in */
    @Nullable
    public Entity m_20202_() { return null; }

    /** Forge: shouldRiderSit */
    public boolean shouldRiderSit() { return true; }

    // ---------------------------------------------------------------- life

    /** isRemoved */
    public boolean m_213877_() { return removalReason != null; }

    /** getRemovalReason */
    @Nullable
    public RemovalReason m_146911_() { return removalReason; }

    /**
     * remove(reason): marks the entity removed (its level drops it from then on) and invalidates
     * its capabilities, as Forge does when an entity leaves the world.
     */
    public void m_142687_(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
            invalidateCaps();
        }
    }

    /** discard */
    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }

    /** isAlive */
    public boolean m_6084_() { return !m_213877_(); }

    /** hurt: plain entities take no damage */
    public boolean m_6469_(DamageSource source, float amount) { return false; }

    /**
     * tick: remembers the position and rotations as the previous-tick copies and counts the tick.
     */
    public void m_8119_() {
        this.f_19790_ = m_20185_();
        this.f_19791_ = m_20186_();
        this.f_19792_ = m_20189_();
        this.f_19859_ = yRot;
        this.f_19860_ = xRot;
        this.f_19797_++;
    }

    /** playSound: the stand-in plays nothing */
    public void m_5496_(SoundEvent sound, float volume, float pitch) { }

    /** getSoundSource: the category an entity's sounds play in */
    public SoundSource m_5720_() { return SoundSource.NEUTRAL; }

    // ---------------------------------------------------------------- overridable hooks

    /** defineSynchedData: called from the constructor, before capabilities are gathered */
    protected void m_8097_() { }

    /** readAdditionalSaveData */
    protected void m_7378_(CompoundTag tag) { }

    /** addAdditionalSaveData */
    protected void m_7380_(CompoundTag tag) { }

    /** getAddEntityPacket: there is no wire, so no packet */
    public Packet<ClientGamePacketListener> m_5654_() { return null; }

    /** shouldRenderAtSqrDistance: within 64 × the box's mean edge length */
    public boolean m_6783_(double distanceSq) {
        double size = ((bb.f_82291_ - bb.f_82288_) + (bb.f_82292_ - bb.f_82289_) + (bb.f_82293_ - bb.f_82290_)) / 3.0D;
        if (Double.isNaN(size)) size = 1.0D;
        size *= 64.0D;
        return distanceSq < size * size;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + m_7755_().getString() + "'/" + id + ", x=" + m_20185_() + ", y=" + m_20186_() + ", z=" + m_20189_() + "]";
    }

    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION;
    }
}
