// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Properties by name, several per name (the host's is a guava multimap; only get/put are here). */
public class PropertyMap {
    private final Map<String, List<Property>> entries = new LinkedHashMap<>();

    /** The properties under the name, empty when none; a live view. */
    public Collection<Property> get(String name) {
        return entries.computeIfAbsent(name, k -> new ArrayList<>());
    }

    public boolean put(String name, Property property) {
        return get(name).add(property);
    }
}
