// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.Font;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    /** create. */
    EntityRenderer<T> m_174009_(EntityRendererProvider.Context context);

    /**
     * What a renderer gets when it is made. The game's context also carries item/block renderers,
     * the resource manager and the baked model set; the stand-in models build their own parts, so
     * only the dispatcher and the font are kept.
     */
    class Context {
        private final EntityRenderDispatcher f_174010_;
        private final Font f_174016_;

        public Context(EntityRenderDispatcher entityRenderDispatcher, Font font) {
            this.f_174010_ = entityRenderDispatcher;
            this.f_174016_ = font;
        }

        /** getEntityRenderDispatcher. */
        public EntityRenderDispatcher m_174022_() {
            return f_174010_;
        }

        /** getFont. */
        public Font m_174028_() {
            return f_174016_;
        }
    }
}
