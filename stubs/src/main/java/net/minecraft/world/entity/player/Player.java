// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import java.nio.charset.StandardCharsets;
import java.util.*;

/**
 * A player: a game profile (its id is the player's UUID; an id-less profile gets the offline UUID
 * of its name), an inventory whose selected slot is the main hand and slot 40 the off hand, the
 * game's per-pose sizes and eye heights, and a tick wrapped in TickEvent.PlayerTickEvent START and
 * END (side from the level). Movement speed base is 0.1 and attack damage base 1, as the game's.
 */
public class Player extends LivingEntity {
    private static final EntityDimensions STANDING = EntityDimensions.m_20395_(0.6F, 1.8F);
    private static final Map<Pose, EntityDimensions> POSES = Map.of(
            Pose.STANDING, STANDING,
            Pose.SLEEPING, EntityDimensions.m_20398_(0.2F, 0.2F),
            Pose.FALL_FLYING, EntityDimensions.m_20395_(0.6F, 0.6F),
            Pose.SWIMMING, EntityDimensions.m_20395_(0.6F, 0.6F),
            Pose.SPIN_ATTACK, EntityDimensions.m_20395_(0.6F, 0.6F),
            Pose.CROUCHING, EntityDimensions.m_20395_(0.6F, 1.5F),
            Pose.DYING, EntityDimensions.m_20398_(0.2F, 0.2F));

    private final GameProfile gameProfile;
    private final Inventory inventory;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        this.inventory = new Inventory(this);
        m_20084_(profile.getId() != null ? profile.getId()
                : UUID.nameUUIDFromBytes(("OfflinePlayer:" + profile.getName()).getBytes(StandardCharsets.UTF_8)));
        m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, yRot, 0.0F);
        this.f_20885_ = yRot;
        this.f_20883_ = yRot;
        m_21051_(Attributes.f_22279_).m_22100_(0.1D);
        m_21051_(Attributes.f_22281_).m_22100_(1.0D);
    }

    /** getInventory */
    public Inventory m_150109_() { return inventory; }

    /** getGameProfile */
    public GameProfile m_36316_() { return gameProfile; }

    /** getName: the profile name */
    @Override
    public Component m_7755_() { return Component.m_237113_(gameProfile.getName()); }

    /** getScoreboardName: the profile name */
    @Override
    public String m_6302_() { return gameProfile.getName(); }

    /** displayClientMessage: only a server or local player has somewhere to show it */
    public void m_5661_(Component message, boolean actionBar) { }

    @Override
    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.m_36056_() : inventory.m_8020_(Inventory.SLOT_OFFHAND);
    }

    @Override
    public void m_21008_(InteractionHand hand, ItemStack stack) {
        inventory.m_6836_(hand == InteractionHand.MAIN_HAND ? inventory.f_35977_ : Inventory.SLOT_OFFHAND, stack);
    }

    /**
     * drop(stack, includeThrowerName): on the server, spawns an ItemEntity with the stack at the
     * player's eye height minus 0.3 with a pickup delay of 40 ticks and answers it; null for an
     * empty stack or on the client.
     */
    @Nullable
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrowerName) {
        if (stack.m_41619_() || m_9236_().m_5776_()) return null;
        ItemEntity entity = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3D, m_20189_(), stack);
        entity.m_32010_(40);
        m_9236_().m_7967_(entity);
        return entity;
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) { return POSES.getOrDefault(pose, STANDING); }

    @Override
    protected float m_6380_(Pose pose, EntityDimensions dimensions) {
        return switch (pose) {
            case SWIMMING, FALL_FLYING, SPIN_ATTACK -> 0.4F;
            case CROUCHING -> 1.27F;
            case SLEEPING, DYING -> 0.2F;
            default -> 1.62F;
        };
    }

    @Override
    public void m_8119_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        super.m_8119_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }
}
