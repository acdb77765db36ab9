// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package com.mojang.brigadier.tree;

import java.util.Map;

import com.mojang.brigadier.StringReader;

/** The nameless root: its children are the commands. */
public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null, s -> true);
    }

    @Override
    public String getName() { return ""; }

    @Override
    public void parse(StringReader reader, Map<String, Object> arguments) {
    }
}
