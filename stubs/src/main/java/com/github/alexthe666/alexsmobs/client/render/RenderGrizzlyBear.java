// Stand-in of Alex's Mobs content (another mod, not part of this project): the renderer of the stand-in grizzly bear.
package com.github.alexthe666.alexsmobs.client.render;

import com.github.alexthe666.alexsmobs.client.model.ModelGrizzlyBear;
import com.github.alexthe666.alexsmobs.entity.EntityGrizzlyBear;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class RenderGrizzlyBear extends MobRenderer<EntityGrizzlyBear, ModelGrizzlyBear> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("alexsmobs", "textures/entity/grizzly_bear.png");

    public RenderGrizzlyBear(EntityRendererProvider.Context context) {
        super(context, new ModelGrizzlyBear(), 0.8F);
    }

    @Override
    public ResourceLocation m_5478_(EntityGrizzlyBear entity) {
        return TEXTURE;
    }
}
