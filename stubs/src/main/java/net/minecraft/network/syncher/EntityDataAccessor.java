// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.network.syncher;

/**
 * A key into an entity's SynchedEntityData: the id is unique along one entity class chain (see
 * SynchedEntityData.m_135353_), the serializer says what kind of value it holds.
 */
public class EntityDataAccessor<T> {
    private final int id;
    private final EntityDataSerializer<T> serializer;

    public EntityDataAccessor(int id, EntityDataSerializer<T> serializer) {
        this.id = id;
        this.serializer = serializer;
    }

    /** getId */
    public int m_135015_() { return id; }

    /** getSerializer */
    public EntityDataSerializer<T> m_135016_() { return serializer; }

    @Override
    public boolean equals(Object o) {
        return o instanceof EntityDataAccessor<?> other && other.id == id;
    }

    @Override
    public int hashCode() { return id; }

    @Override
    public String toString() { return "<entity data: " + id + ">"; }
}
