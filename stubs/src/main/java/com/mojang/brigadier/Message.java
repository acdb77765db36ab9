// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package com.mojang.brigadier;

/** A text shown to the user (Component is one). */
public interface Message {
    String getString();
}
