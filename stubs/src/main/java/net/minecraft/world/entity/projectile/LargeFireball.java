// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.world.entity.projectile;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A ghast/blaze-style fireball. Its power is the normalised direction × 0.1; each tick the motion
 * gains the power and keeps 95% (as the game's accelerating projectiles do) and the fireball moves
 * by it. There is no terrain to hit and the stand-in does no block or entity damage; after 200
 * ticks the fireball is discarded (it would long have left the loaded area).
 */
public class LargeFireball extends Entity {
    private static final int LIFETIME = 200;

    /** xPower / yPower / zPower */
    public double f_36813_;
    public double f_36814_;
    public double f_36815_;
    /** explosionPower */
    public int f_37197_ = 1;
    @Nullable
    private Entity owner;

    public LargeFireball(EntityType<? extends LargeFireball> type, Level level) {
        super(type, level);
    }

    public LargeFireball(Level level, LivingEntity shooter, double dirX, double dirY, double dirZ, int explosionPower) {
        this(EntityType.LARGE_FIREBALL, level);
        this.owner = shooter;
        this.f_37197_ = explosionPower;
        m_7678_(shooter.m_20185_(), shooter.m_20186_(), shooter.m_20189_(), shooter.m_146908_(), shooter.m_146909_());
        double length = Math.sqrt(dirX * dirX + dirY * dirY + dirZ * dirZ);
        if (length != 0.0D) {
            this.f_36813_ = dirX / length * 0.1D;
            this.f_36814_ = dirY / length * 0.1D;
            this.f_36815_ = dirZ / length * 0.1D;
        }
    }

    /** getOwner */
    @Nullable
    public Entity m_19749_() { return owner; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (f_19797_ > LIFETIME && !m_9236_().m_5776_()) {
            m_146870_();
            return;
        }
        Vec3 motion = m_20184_().m_82520_(f_36813_, f_36814_, f_36815_).m_82490_(0.95D);
        m_20256_(motion);
        m_6034_(m_20185_() + motion.f_82479_, m_20186_() + motion.f_82480_, m_20189_() + motion.f_82481_);
    }
}
