// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.world.entity.item;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * An item stack lying in the world. Each tick its pickup delay counts down (32767 = never); once
 * it is 0, on the server, the first player alive in the level whose box grown by 1 block touches
 * the item's box takes it into the inventory (Inventory.m_36054_); when all of it fit, the item
 * entity is discarded. Items older than 6000 ticks despawn, as in the game. There is no motion.
 */
public class ItemEntity extends Entity {
    private static final int NEVER = 32767;
    private static final int LIFETIME = 6000;

    private ItemStack item = ItemStack.f_41583_;
    private int pickupDelay;
    private int age;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        m_6034_(x, y, z);
        this.item = stack;
    }

    /** getItem / setItem */
    public ItemStack m_32055_() { return item; }
    public void m_32045_(ItemStack stack) { this.item = stack; }

    /** setPickUpDelay */
    public void m_32010_(int ticks) { this.pickupDelay = ticks; }

    /** getName: the stack's name */
    @Override
    public Component m_7755_() { return item.m_41619_() ? super.m_7755_() : item.m_41786_(); }

    @Override
    public void m_8119_() {
        if (item.m_41619_()) {
            m_146870_();
            return;
        }
        super.m_8119_();
        if (pickupDelay > 0 && pickupDelay != NEVER) pickupDelay--;
        age++;
        if (m_9236_().m_5776_()) return;
        if (age >= LIFETIME) {
            m_146870_();
            return;
        }
        if (pickupDelay != 0) return;
        for (Player player : m_9236_().m_6907_()) {
            if (player.m_6084_() && player.m_20191_().m_82400_(1.0D).m_82381_(m_20191_())) {
                m_6123_(player);
                if (m_213877_()) return;
            }
        }
    }

    /** playerTouch: the player takes as much of the stack as fits; all taken = discarded */
    public void m_6123_(Player player) {
        if (m_9236_().m_5776_() || pickupDelay != 0) return;
        int count = item.m_41613_();
        if (player.m_150109_().m_36054_(item) && item.m_41619_()) {
            m_146870_();
            item.m_41764_(count);
        }
    }
}
