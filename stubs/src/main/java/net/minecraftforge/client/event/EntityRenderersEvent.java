// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraftforge.client.event;

import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;

/** Mod-bus events of the client's renderer setup (posted by the stand-in loader). */
public class EntityRenderersEvent extends Event {
    public EntityRenderersEvent() {
    }

    /** Player renderers by skin model name ("default", "slim"), for adding render layers. */
    public static class AddLayers extends EntityRenderersEvent {
        private final Map<String, EntityRenderer<? extends Player>> skins;

        public AddLayers(Map<String, EntityRenderer<? extends Player>> skins) {
            this.skins = skins;
        }

        public Set<String> getSkins() { return skins.keySet(); }

        @SuppressWarnings("unchecked")
        public <R extends EntityRenderer<? extends Player>> R getSkin(String skinName) {
            return (R) skins.get(skinName);
        }
    }

    /** Hands each (entity type, renderer provider) pair to the sink the loader gave. */
    public static class RegisterRenderers extends EntityRenderersEvent {
        private final BiConsumer<EntityType<?>, EntityRendererProvider<?>> sink;

        public RegisterRenderers(BiConsumer<EntityType<?>, EntityRendererProvider<?>> sink) {
            this.sink = sink;
        }

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> entityType, EntityRendererProvider<T> provider) {
            sink.accept(entityType, provider);
        }
    }
}
