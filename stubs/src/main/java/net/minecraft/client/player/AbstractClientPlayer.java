// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * A player as the client sees it, placed at the origin. Skins are not downloaded: every client
 * player wears the default wide skin (model name "default").
 */
public abstract class AbstractClientPlayer extends Player {
    private static final ResourceLocation DEFAULT_SKIN = new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png");

    /** clientLevel. */
    public final ClientLevel f_108545_;

    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, new BlockPos(0, 0, 0), 0.0F, profile);
        this.f_108545_ = level;
    }

    /** getSkinTextureLocation. */
    public ResourceLocation m_108560_() {
        return DEFAULT_SKIN;
    }

    /** getModelName: "default" (wide) or "slim". */
    public String m_108564_() {
        return "default";
    }
}
