// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    /** POSITION_COLOR. */
    public static final VertexFormat f_85815_ = new VertexFormat("position_color");
    /** NEW_ENTITY. */
    public static final VertexFormat f_85812_ = new VertexFormat("new_entity");
}
