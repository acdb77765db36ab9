/*
 * Keeps one reusable living entity per entity type id for previews, created on demand in the
 * current client level and placed at the origin. Player ids are served by a RemotePlayer built
 * from the local player's profile when one exists, and other ids come from the entity type
 * registry. Entries stay cached until clear() is called.
 */
package net.beldavel.chimerify.core.client.render;

import com.mojang.authlib.GameProfile;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

public final class PreviewEntityPool {
    /**
     * Static and unsynchronised; entries persist across calls until clear().
     */
    private static final Map<ResourceLocation, LivingEntity> PREVIEW_ENTITIES = new HashMap<>();
    private static final ResourceLocation PLAYER_TYPE_ID = new ResourceLocation("minecraft", "player");
    /**
     * Used only when there is no local player whose profile could be reused.
     */
    private static final UUID PREVIEW_PLAYER_UUID = new UUID(4848205595088666956L, 5787764708023293697L);

    private PreviewEntityPool() {
    }

    public static LivingEntity getOrCreatePreviewEntity(ResourceLocation typeId) {
        LivingEntity cached = PREVIEW_ENTITIES.get(typeId);
        if (cached != null) {
            return cached;
        }

        // If building the preview player fails because no level is loaded, control falls to the
        // registry lookup, which returns null for the same reason.
        if (PLAYER_TYPE_ID.equals(typeId)) {
            LivingEntity player = createPreviewPlayerEntity();
            if (player != null) {
                PREVIEW_ENTITIES.put(typeId, player);
                return player;
            }
        }

        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(typeId);
        if (type == null || Minecraft.m_91087_().f_91073_ == null) {
            return null;
        }

        Entity entity = type.m_20615_(Minecraft.m_91087_().f_91073_);
        // Types whose instance is not a LivingEntity return null and are not cached, so they are
        // created again on every request.
        if (entity instanceof LivingEntity living) {
            living.m_6034_(0.0, 0.0, 0.0);
            PREVIEW_ENTITIES.put(typeId, living);
            return living;
        }

        return null;
    }

    public static void clear() {
        PREVIEW_ENTITIES.clear();
    }

    private static LivingEntity createPreviewPlayerEntity() {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) {
            return null;
        }

        GameProfile profile = mc.f_91074_ != null
                ? mc.f_91074_.m_36316_()
                : new GameProfile(PREVIEW_PLAYER_UUID, "ChimeraPreview");

        RemotePlayer player = new RemotePlayer(level, profile);
        player.m_6034_(0.0, 0.0, 0.0);
        return player;
    }
}
