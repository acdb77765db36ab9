// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * The stand-in registry: an insertion-ordered map from id to value plus the reverse map (by value
 * identity). Every registry made is remembered, in creation order, so the loader can post one
 * RegisterEvent per registry.
 */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private static final List<ForgeRegistry<?>> ALL = new CopyOnWriteArrayList<>();

    private final ResourceLocation name;
    private final Map<ResourceLocation, V> byKey = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> byValue = new IdentityHashMap<>();

    public ForgeRegistry(ResourceLocation name) {
        this.name = name;
        ALL.add(this);
    }

    /** Every registry, in creation order. */
    public static List<ForgeRegistry<?>> all() {
        return Collections.unmodifiableList(ALL);
    }

    @Override
    public ResourceLocation getRegistryName() { return name; }

    @Override
    public synchronized void register(ResourceLocation key, V value) {
        if (key == null || value == null) {
            throw new IllegalArgumentException("Null key or value registering into " + name);
        }
        if (byKey.containsKey(key)) {
            throw new IllegalStateException("Duplicate registration of " + key + " in " + name);
        }
        if (byValue.containsKey(value)) {
            throw new IllegalStateException("Value for " + key + " already registered as " + byValue.get(value) + " in " + name);
        }
        byKey.put(key, value);
        byValue.put(value, key);
    }

    @Nullable
    @Override
    public synchronized V getValue(ResourceLocation key) { return byKey.get(key); }

    @Nullable
    @Override
    public synchronized ResourceLocation getKey(V value) { return byValue.get(value); }

    @Override
    public synchronized boolean containsKey(ResourceLocation key) { return byKey.containsKey(key); }

    @Override
    public synchronized Collection<V> getValues() { return List.copyOf(byKey.values()); }

    @Override
    public synchronized Set<ResourceLocation> getKeys() { return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(byKey.keySet())); }

    @Override
    public String toString() { return "Registry[" + name + "]"; }
}
