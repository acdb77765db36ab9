package net.beldavel.chimerify.core.player.capability;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;

/**
 * Attaches one ChimerifyData to a player and saves it with the player. CapabilityEvents creates a
 * provider per player, and everything else reaches the data through CHIMERA_DATA.
 */
public class ChimerifyProvider implements ICapabilitySerializable<CompoundTag> {

    /**
     * ChimerifyData carries @AutoRegisterCapability, so the capability is registered without a
     * RegisterCapabilitiesEvent handler and this token only looks it up.
     */
    public static final Capability<ChimerifyData> CHIMERA_DATA = CapabilityManager.get(new CapabilityToken<>() {
    });

    /**
     * One data object per provider for its whole life. Loading writes into it in place, so any
     * reference handed out earlier stays current.
     */
    private final ChimerifyData data = new ChimerifyData();
    private LazyOptional<ChimerifyData> optional = LazyOptional.of(() -> data);

    /**
     * The side is ignored: a player has no faces, and callers ask without one.
     */
    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
        return cap == CHIMERA_DATA ? optional.cast() : LazyOptional.empty();
    }

    /**
     * The player's save holds exactly what ChimerifyData writes, one compound per sub-state.
     */
    @Override
    public CompoundTag serializeNBT() {
        return data.serializeNBT();
    }

    /**
     * Sub-states whose key is absent in the tag keep their current values, as ChimerifyData
     * documents.
     */
    @Override
    public void deserializeNBT(CompoundTag tag) {
        data.deserializeNBT(tag);
    }

    /**
     * Registered as the attach event's listener, so it runs whenever the player's capabilities are
     * invalidated, death included. Holders of the old optional are told and see it empty. A fresh
     * optional over the same data then takes its place: while the player stays invalidated the
     * entity itself answers every lookup with empty, but after reviveCaps (as the clone handler
     * does on the dead original) lookups must reach the data again. An invalidated LazyOptional
     * cannot come back, so without the replacement the death copy would find nothing.
     */
    public void invalidate() {
        optional.invalidate();
        optional = LazyOptional.of(() -> data);
    }
}
