// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.client.renderer.entity;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

/**
 * Picks the renderer of an entity. Client players get the player renderer of their skin model
 * ("default" wide or "slim"); every other entity gets the renderer registered for its type. The
 * constructor makes the two player renderers and the vanilla pig and zombie renderers; mods add
 * theirs through registerRenderer (the loader feeds EntityRenderersEvent.RegisterRenderers into
 * it). An entity type with no renderer gets null.
 */
public class EntityRenderDispatcher {
    private final EntityRendererProvider.Context context;
    private final Map<EntityType<?>, EntityRenderer<?>> f_114362_ = new HashMap<>();
    private final Map<String, EntityRenderer<? extends Player>> f_114363_ = new LinkedHashMap<>();
    private boolean f_114366_ = true;

    public EntityRenderDispatcher(Font font) {
        this.context = new EntityRendererProvider.Context(this, font);
        f_114363_.put("default", new PlayerRenderer(context, false));
        f_114363_.put("slim", new PlayerRenderer(context, true));
        registerRenderer(EntityType.PIG, PigRenderer::new);
        registerRenderer(EntityType.ZOMBIE, ZombieRenderer::new);
    }

    /**
     * Stand-in hook (the game builds its map from EntityRenderers on resource reload): makes the
     * renderer for a type with this dispatcher's context, replacing any earlier one.
     */
    public <T extends Entity> EntityRenderer<T> registerRenderer(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        EntityRenderer<T> renderer = provider.m_174009_(context);
        f_114362_.put(type, renderer);
        return renderer;
    }

    /** getRenderer. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        if (entity instanceof AbstractClientPlayer player) {
            EntityRenderer<? extends Player> renderer = f_114363_.get(player.m_108564_());
            return (EntityRenderer<? super T>) (renderer != null ? renderer : f_114363_.get("default"));
        }
        return (EntityRenderer<? super T>) f_114362_.get(entity.m_6095_());
    }

    /** Forge: getSkinMap, the player renderers by skin model name. */
    public Map<String, EntityRenderer<? extends Player>> getSkinMap() {
        return Collections.unmodifiableMap(f_114363_);
    }

    /** Forge: getRenderers, the renderers by entity type. */
    public Map<EntityType<?>, EntityRenderer<?>> getRenderers() {
        return Collections.unmodifiableMap(f_114362_);
    }

    /** setRenderShadow. */
    public void m_114468_(boolean renderShadow) {
        this.f_114366_ = renderShadow;
    }
}
