// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.network.syncher;

import net.minecraft.world.entity.Entity;
import java.util.*;

/**
 * Per-entity typed values keyed by EntityDataAccessor. As in the game, ids are handed out per
 * entity class and continue after the ids of the nearest superclass that defined any, so a
 * subclass never reuses a parent's id; defining an id twice, or reading/writing an id that was
 * never defined, throws. Nothing is sent anywhere: a set only stores the value and marks it dirty.
 */
public class SynchedEntityData {
    private static final Map<Class<? extends Entity>, Integer> NEXT_ID = new HashMap<>();

    private final Entity entity;
    private final Map<Integer, Object> values = new HashMap<>();
    private boolean dirty;

    public SynchedEntityData(Entity entity) {
        this.entity = entity;
    }

    /** defineId */
    public static synchronized <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        int id;
        if (NEXT_ID.containsKey(owner)) {
            id = NEXT_ID.get(owner);
        } else {
            id = 0;
            for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
                Integer next = NEXT_ID.get(c);
                if (next != null) {
                    id = next;
                    break;
                }
            }
        }
        if (id > 254) {
            throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
        }
        NEXT_ID.put(owner, id + 1);
        return new EntityDataAccessor<>(id, serializer);
    }

    /** define */
    public <T> void m_135372_(EntityDataAccessor<T> key, T value) {
        int id = key.m_135015_();
        if (values.containsKey(id)) {
            throw new IllegalArgumentException("Duplicate id value for " + id + "!");
        }
        values.put(id, value);
    }

    /** get */
    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> key) {
        int id = key.m_135015_();
        if (!values.containsKey(id)) {
            throw new IllegalArgumentException("Unknown synched data " + key + " of " + entity.getClass().getName());
        }
        return (T) values.get(id);
    }

    /** set */
    public <T> void m_135381_(EntityDataAccessor<T> key, T value) {
        T old = m_135370_(key);
        if (!Objects.equals(old, value)) {
            values.put(key.m_135015_(), value);
            dirty = true;
        }
    }

    /**
     * Stand-in hook (the game sends the values in ClientboundSetEntityDataPacket and the client
     * assigns them): takes every value the other entity's data holds for an id this one defines.
     */
    public void copyFrom(SynchedEntityData source) {
        for (Map.Entry<Integer, Object> entry : source.values.entrySet()) {
            if (values.containsKey(entry.getKey())) values.put(entry.getKey(), entry.getValue());
        }
    }

    /** isDirty */
    public boolean m_135352_() { return dirty; }
}
