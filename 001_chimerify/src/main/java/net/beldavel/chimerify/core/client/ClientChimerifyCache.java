/*
 * Keeps a client-side, static record of each player's chimera state, keyed by player UUID: a head
 * index and a map of active parts by name. Incoming updates go through updatePlayer and renderers
 * read them back through the getters. Two helpers resolve an entity's renderer to get its model or
 * texture. clear resets both maps together with the model-extraction and skeleton caches.
 */
package net.beldavel.chimerify.core.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.beldavel.chimerify.core.client.render.GlobalEntityRigDebugRenderer;
import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ClientChimerifyCache {
    /**
     * ConcurrentHashMap rejects null keys and values, so updatePlayer throws NullPointerException
     * for a null uuid or activeParts.
     */
    private static final Map<UUID, Map<String, ChimerifyPart>> PLAYER_CHIMERAS = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> PLAYER_HEAD_INDICES = new ConcurrentHashMap<>();

    public static void updatePlayer(UUID uuid, int headIndex, Map<String, ChimerifyPart> activeParts) {
        // The two puts are not atomic together, so a concurrent reader can briefly see the new
        // head index with the previous parts map.
        PLAYER_HEAD_INDICES.put(uuid, headIndex);
        PLAYER_CHIMERAS.put(uuid, activeParts);
    }

    public static Map<String, ChimerifyPart> getPlayerChimera(UUID uuid) {
        return PLAYER_CHIMERAS.get(uuid);
    }

    public static int getPlayerHeadIndex(UUID uuid) {
        // Players that were never updated report head index 0 rather than null.
        return PLAYER_HEAD_INDICES.getOrDefault(uuid, 0);
    }

    public static EntityModel<?> getEntityModel(LivingEntity entity) {
        EntityRenderer<? super LivingEntity> renderer = Minecraft.m_91087_().m_91290_().m_114382_(entity);
        // Only living-entity renderers yield a model; any other renderer returns null, which
        // callers must handle.
        if (renderer instanceof LivingEntityRenderer<?, ?> livingRenderer) {
            return livingRenderer.m_7200_();
        }
        return null;
    }

    public static ResourceLocation getEntityTexture(LivingEntity entity) {
        try {
            EntityRenderer<? super LivingEntity> renderer = Minecraft.m_91087_().m_91290_().m_114382_(entity);
            return renderer.m_5478_(entity);
        } catch (Exception ignored) {
            // Renderer lookup or texture resolution failed; use the vanilla placeholder texture
            return new ResourceLocation("minecraft", "textures/misc/unknown_server.png");
        }
    }

    public static void clear() {
        PLAYER_CHIMERAS.clear();
        PLAYER_HEAD_INDICES.clear();
        // The dependent caches are cleared here too, so no cached extraction or skeleton outlives
        // the player data it was built for.
        ModelExtractor.clearExtractionCache();
        GlobalEntityRigDebugRenderer.clearResolvedSkeletonCache();
    }
}
