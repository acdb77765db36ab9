// Stand-in of Ice and Fire content (another mod, not part of this project): the renderer of the stand-in hippogryph.
package com.github.alexthe666.iceandfire.client.render;

import com.github.alexthe666.iceandfire.client.model.ModelHippogryph;
import com.github.alexthe666.iceandfire.entity.EntityHippogryph;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class RenderHippogryph extends MobRenderer<EntityHippogryph, ModelHippogryph> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("iceandfire", "textures/models/hippogryph/brown.png");

    public RenderHippogryph(EntityRendererProvider.Context context) {
        super(context, new ModelHippogryph(), 0.8F);
    }

    @Override
    public ResourceLocation m_5478_(EntityHippogryph entity) {
        return TEXTURE;
    }
}
