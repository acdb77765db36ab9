// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraftforge.common.capabilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

/**
 * Base of objects that carry attached capabilities (Entity here). The subclass calls
 * gatherCapabilities() once constructed: that posts AttachCapabilitiesEvent(baseClass, this) on the
 * Forge bus and keeps the providers and invalidation listeners the handlers added. A lookup asks the
 * providers in the order they were added and answers the first present result. invalidateCaps()
 * runs the listeners and makes every lookup answer empty until reviveCaps().
 * (The real class is generic over a self-type interface; here B is just the base class.)
 */
public abstract class CapabilityProvider<B> implements ICapabilityProvider {
    private final Class<B> baseClass;
    private Map<ResourceLocation, ICapabilityProvider> providers = Map.of();
    private List<Runnable> listeners = List.of();
    private boolean valid = true;

    protected CapabilityProvider(Class<B> baseClass) {
        this.baseClass = baseClass;
    }

    @SuppressWarnings("unchecked")
    protected final void gatherCapabilities() {
        AttachCapabilitiesEvent<B> event = new AttachCapabilitiesEvent<>(baseClass, (B) this);
        MinecraftForge.EVENT_BUS.post(event);
        providers = new LinkedHashMap<>(event.getCapabilities());
        listeners = new ArrayList<>(event.getListeners());
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap) {
        return getCapability(cap, null);
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
        if (!valid) {
            return LazyOptional.empty();
        }
        for (ICapabilityProvider provider : providers.values()) {
            LazyOptional<T> result = provider.getCapability(cap, side);
            if (result != null && result.isPresent()) {
                return result;
            }
        }
        return LazyOptional.empty();
    }

    public void reviveCaps() {
        valid = true;
    }

    public void invalidateCaps() {
        valid = false;
        for (Runnable listener : listeners) {
            listener.run();
        }
    }

    /**
     * The saved state of every serializable provider, keyed by the name it was attached under (the
     * game stores this compound under "ForgeCaps" in the entity's save).
     */
    @SuppressWarnings("unchecked")
    protected final CompoundTag serializeCaps() {
        CompoundTag tag = new CompoundTag();
        for (Map.Entry<ResourceLocation, ICapabilityProvider> e : providers.entrySet()) {
            if (e.getValue() instanceof INBTSerializable<?> s) {
                tag.m_128365_(e.getKey().toString(), ((INBTSerializable<Tag>) s).serializeNBT());
            }
        }
        return tag;
    }

    /** Reads back what serializeCaps wrote; providers whose name is absent keep their state. */
    @SuppressWarnings("unchecked")
    protected final void deserializeCaps(CompoundTag tag) {
        for (Map.Entry<ResourceLocation, ICapabilityProvider> e : providers.entrySet()) {
            String key = e.getKey().toString();
            if (e.getValue() instanceof INBTSerializable<?> s && tag.m_128441_(key)) {
                ((INBTSerializable<Tag>) s).deserializeNBT(tag.m_128423_(key));
            }
        }
    }
}
