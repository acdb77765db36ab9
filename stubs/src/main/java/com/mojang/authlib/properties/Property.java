// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package com.mojang.authlib.properties;

/** A named, optionally signed profile property; "textures" holds base64 JSON. */
public class Property {
    private final String name;
    private final String value;
    private final String signature;

    public Property(String name, String value) {
        this(name, value, null);
    }

    public Property(String name, String value, String signature) {
        this.name = name;
        this.value = value;
        this.signature = signature;
    }

    public String getName() { return name; }

    public String getValue() { return value; }

    public String getSignature() { return signature; }
}
