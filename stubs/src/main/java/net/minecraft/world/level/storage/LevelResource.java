// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.world.level.storage;

/** A path inside a world folder; ROOT is the folder itself. */
public class LevelResource {
    /** ROOT */
    public static final LevelResource f_78182_ = new LevelResource(".");

    private final String id;

    public LevelResource(String id) {
        this.id = id;
    }

    /** getId */
    public String m_78187_() { return id; }

    @Override
    public String toString() { return "/" + id; }
}
