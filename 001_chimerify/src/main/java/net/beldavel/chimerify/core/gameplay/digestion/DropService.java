/*
 * Turns stomach entries back into signed flesh chunk items dropped in the world. dropEntry builds
 * the item from one entry's type, name, required time and parts, signs it for that player, and
 * spawns it 0.5 above the player's position. dropAll does this for a snapshot of the queue, then
 * removes as many entries as the snapshot held.
 */
package net.beldavel.chimerify.core.gameplay.digestion;

import java.util.ArrayList;
import java.util.List;

import net.beldavel.chimerify.core.data.DigestingEntry;
import net.beldavel.chimerify.core.item.FleshChunkItem;
import net.beldavel.chimerify.core.player.capability.ChimerifyData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class DropService {

    public boolean dropEntry(ServerPlayer player, DigestingEntry entry) {
        // An entry without an entity type returns false and drops nothing, but dropAll still
        // removes it from the stomach.
        if (player == null || entry == null || entry.entityType == null) return false;

        ItemStack droppedFlesh = FleshChunkItem.createStack(
                entry.entityType,
                entry.displayName,
                entry.requiredOnlineMillis,
            entry.partsNBT != null ? entry.partsNBT.m_6426_() : new CompoundTag(),
                false
        );
        CompoundTag tag = droppedFlesh.m_41783_();
        FleshChunkItem.applyServerSignature(tag, player);
        droppedFlesh.m_41751_(tag);

        Vec3 pos = player.m_20182_();
        ItemEntity itemEntity = new ItemEntity(
                player.m_9236_(),
                pos.f_82479_,
                pos.f_82480_ + 0.5D,
                pos.f_82481_,
                droppedFlesh
        );
        itemEntity.m_32010_(10);
        player.m_9236_().m_7967_(itemEntity);
        return true;
    }

    public int dropAll(ServerPlayer player, ChimerifyData data) {
        if (player == null || data == null || data.getDigestingQueue().isEmpty()) return 0;

        int droppedCount = 0;
        List<DigestingEntry> queueSnapshot = new ArrayList<>(data.getDigestingQueue());
        for (DigestingEntry entry : queueSnapshot) {
            if (dropEntry(player, entry)) {
                droppedCount++;
            }
        }

        // Removal runs from the last index down so that each index still points at an entry when
        // it is removed.
        for (int i = queueSnapshot.size() - 1; i >= 0; i--) {
            data.removeFromStomach(i);
        }
        return droppedCount;
    }
}
