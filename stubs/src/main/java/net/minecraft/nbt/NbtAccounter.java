// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.nbt;

/**
 * Counts the bytes a binary NBT read consumes and throws once they pass the quota, so a hostile
 * length field cannot make the reader allocate without bound.
 */
public class NbtAccounter {
    private final long quota;
    private long usage;

    public NbtAccounter(long quota) {
        this.quota = quota;
    }

    /** accountBytes: adds to the usage; RuntimeException when it passes the quota. */
    public void m_6800_(long bytes) {
        usage += bytes;
        if (usage > quota) {
            throw new RuntimeException("Tried to read NBT tag that was too big; tried to allocate: "
                    + usage + " bytes where max allowed: " + quota);
        }
    }
}
