// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package com.mojang.authlib;

import com.mojang.authlib.properties.PropertyMap;
import java.util.UUID;

/** A player's account identity: id, name and properties (such as "textures"). */
public class GameProfile {
    private final UUID id;
    private final String name;
    private final PropertyMap properties = new PropertyMap();

    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() { return id; }

    public String getName() { return name; }

    public PropertyMap getProperties() { return properties; }

    @Override
    public String toString() {
        return "GameProfile[id=" + id + ", name=" + name + "]";
    }
}
