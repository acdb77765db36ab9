// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.world.entity.player;

import net.minecraft.world.item.ItemStack;
import java.util.*;

/**
 * A player's inventory laid out as the game's: slots 0-8 the hotbar, 9-35 the main storage (36
 * items), 36-39 armor, 40 the off hand; 41 slots in all. f_35977_ is the selected hotbar slot.
 *
 * m_36054_ (add) works as the game's: it fills stacks of the same item and tag that have room
 * (the selected slot first, then the off hand, then slots 0-35), then free main slots, each time
 * placing a copy and taking the placed amount off the given stack, which is left with what did
 * not fit (empty when all fit). Like the game's it answers whether the last attempt placed
 * something: true when everything fit, false when nothing or only part of it fit.
 */
public class Inventory {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;
    private static final int SIZE = 41;

    /** player */
    public final Player f_35978_;
    /** selected */
    public int f_35977_;
    private final ItemStack[] slots = new ItemStack[SIZE];

    public Inventory(Player player) {
        this.f_35978_ = player;
        Arrays.fill(slots, ItemStack.f_41583_);
    }

    /** getContainerSize */
    public int m_6643_() { return SIZE; }

    /** getItem */
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < SIZE ? slots[slot] : ItemStack.f_41583_;
    }

    /** setItem */
    public void m_6836_(int slot, ItemStack stack) {
        if (slot >= 0 && slot < SIZE) slots[slot] = stack == null ? ItemStack.f_41583_ : stack;
    }

    /** getSelected */
    public ItemStack m_36056_() {
        return f_35977_ >= 0 && f_35977_ < 9 ? slots[f_35977_] : ItemStack.f_41583_;
    }

    /** getFreeSlot: the first empty main slot, or -1 */
    public int m_36062_() {
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            if (slots[i].m_41619_()) return i;
        }
        return -1;
    }

    /** add */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        int before;
        do {
            before = stack.m_41613_();
            stack.m_41764_(addResource(stack));
        } while (!stack.m_41619_() && stack.m_41613_() < before);
        return stack.m_41613_() < before;
    }

    /** Places as much of the stack as one slot takes; answers the count left over. */
    private int addResource(ItemStack stack) {
        int slot = slotWithRemainingSpace(stack);
        if (slot == -1) slot = m_36062_();
        if (slot == -1) return stack.m_41613_();
        ItemStack target = slots[slot];
        if (target.m_41619_()) {
            target = new ItemStack(stack.m_41720_(), 0);
            if (stack.m_41783_() != null) target.m_41751_(stack.m_41783_().m_6426_());
            slots[slot] = target;
        }
        int room = Math.min(stack.m_41741_(), 64) - target.m_41613_();
        int moved = Math.min(stack.m_41613_(), room);
        if (moved <= 0) return stack.m_41613_();
        target.m_41764_(target.m_41613_() + moved);
        return stack.m_41613_() - moved;
    }

    private int slotWithRemainingSpace(ItemStack stack) {
        if (hasRoomFor(m_8020_(f_35977_), stack)) return f_35977_;
        if (hasRoomFor(slots[SLOT_OFFHAND], stack)) return SLOT_OFFHAND;
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            if (hasRoomFor(slots[i], stack)) return i;
        }
        return -1;
    }

    private static boolean hasRoomFor(ItemStack target, ItemStack stack) {
        return !target.m_41619_() && ItemStack.m_150942_(target, stack)
                && target.m_41613_() < target.m_41741_() && target.m_41613_() < 64;
    }
}
