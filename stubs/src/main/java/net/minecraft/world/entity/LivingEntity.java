// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import java.util.*;

/**
 * An entity with health, attributes, body/head rotations, hands and a death sequence.
 *
 * Every living entity has the six attributes the project reads (max health, knockback
 * resistance, movement speed, attack damage, attack speed, armor) at their defaults; subclasses
 * change base values in their constructors. Health starts at the max health. getMaxHealth is the
 * MAX_HEALTH attribute's value, so modifiers on it count.
 *
 * Damage (m_6469_) posts LivingDamageEvent (cancel = no damage) and takes the event's amount off
 * the health; reaching 0 calls die, which posts LivingDeathEvent (cancel = no death bookkeeping).
 * A dead entity counts deathTime up in tick; non-players are removed (KILLED) at 20, players stay
 * until the session respawns them. tick posts LivingEvent.LivingTickEvent first (cancel = skip the
 * tick), also while dying.
 */
public class LivingEntity extends Entity {
    /** yBodyRot / yBodyRotO / yHeadRot / yHeadRotO */
    public float f_20883_;
    public float f_20884_;
    public float f_20885_;
    public float f_20886_;
    /** deathTime */
    public int f_20919_;
    /** dead: die() ran */
    protected boolean f_20890_;

    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<InteractionHand, ItemStack> hands = new EnumMap<>(InteractionHand.class);
    private float health;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        for (Attribute attribute : List.of(Attributes.f_22276_, Attributes.f_22278_, Attributes.f_22279_,
                Attributes.f_22281_, Attributes.f_22283_, Attributes.f_22284_)) {
            attributes.put(attribute, new AttributeInstance(attribute));
        }
        this.health = m_21233_();
        this.f_20883_ = m_146908_();
        this.f_20885_ = m_146908_();
    }

    // ---------------------------------------------------------------- attributes and health

    /** getAttribute: null for an attribute this entity does not have */
    public AttributeInstance m_21051_(Attribute attribute) { return attributes.get(attribute); }

    /** getAttributeValue */
    public double m_21133_(Attribute attribute) {
        AttributeInstance instance = m_21051_(attribute);
        return instance == null ? 0.0D : instance.m_22135_();
    }

    /** getHealth */
    public float m_21223_() { return health; }

    /** setHealth: clamped to [0, max health] */
    public void m_21153_(float health) { this.health = Math.max(0.0F, Math.min(m_21233_(), health)); }

    /** getMaxHealth */
    public float m_21233_() { return (float) m_21133_(Attributes.f_22276_); }

    /** isDeadOrDying */
    public boolean m_21224_() { return health <= 0.0F; }

    /** isAlive */
    @Override
    public boolean m_6084_() { return !m_213877_() && health > 0.0F; }

    /**
     * hurt: server side only, and not once dying. Posts LivingDamageEvent; if canceled nothing
     * happens. Otherwise the event's amount comes off the health, and at 0 the entity dies. Returns
     * whether damage was applied.
     */
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_9236_() != null && m_9236_().m_5776_()) return false;
        if (m_213877_() || m_21224_()) return false;
        LivingDamageEvent event = new LivingDamageEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(event)) return false;
        float applied = event.getAmount();
        if (applied <= 0.0F) return false;
        m_21153_(health - applied);
        if (m_21224_()) m_6667_(source);
        return true;
    }

    /** die: posts LivingDeathEvent; unless canceled the entity is marked dead and starts dying */
    public void m_6667_(DamageSource source) {
        if (m_213877_() || f_20890_) return;
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        this.f_20890_ = true;
        m_20124_(Pose.DYING);
    }

    /**
     * causeFallDamage: posts LivingFallEvent (cancel = no damage), then applies
     * ceil((distance - 3) × multiplier) with the event's distance and multiplier, if positive.
     */
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        LivingFallEvent event = new LivingFallEvent(this, distance, multiplier);
        if (MinecraftForge.EVENT_BUS.post(event)) return false;
        int damage = (int) Math.ceil((event.getDistance() - 3.0F) * event.getDamageMultiplier());
        if (damage <= 0) return false;
        m_6469_(source, damage);
        return true;
    }

    /**
     * jumpFromGround: vertical motion 0.42 (keeping horizontal motion), a forward push of 0.2 when
     * sprinting, then LivingEvent.LivingJumpEvent so handlers can change the motion.
     */
    public void m_6135_() {
        Vec3 motion = m_20184_();
        m_20334_(motion.f_82479_, 0.42D, motion.f_82481_);
        if (m_20142_()) {
            double yaw = Math.toRadians(m_146908_());
            Vec3 m = m_20184_();
            m_20334_(m.f_82479_ - Math.sin(yaw) * 0.2D, m.f_82480_, m.f_82481_ + Math.cos(yaw) * 0.2D);
        }
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingJumpEvent(this));
    }

    // ---------------------------------------------------------------- hands and looks

    /** getItemInHand */
    public ItemStack m_21120_(InteractionHand hand) { return hands.getOrDefault(hand, ItemStack.f_41583_); }

    /** setItemInHand */
    public void m_21008_(InteractionHand hand, ItemStack stack) { hands.put(hand, stack); }

    /** getYHeadRot / setYHeadRot */
    @Override
    public float m_6080_() { return f_20885_; }
    public void m_5616_(float yHeadRot) { this.f_20885_ = yHeadRot; }

    /** getAttackAnim: nothing swings in the stand-in */
    public float m_21324_(float partialTick) { return 0.0F; }

    /** isBaby */
    public boolean m_6162_() { return false; }

    // ---------------------------------------------------------------- tick

    @Override
    public void m_8119_() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        super.m_8119_();
        this.f_20884_ = f_20883_;
        this.f_20886_ = f_20885_;
        if (m_21224_()) {
            this.f_20919_++;
            if (f_20919_ >= 20 && !(this instanceof Player) && !m_213877_()
                    && m_9236_() != null && !m_9236_().m_5776_()) {
                m_142687_(RemovalReason.KILLED);
            }
        }
    }
}
