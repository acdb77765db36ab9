// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.ZombieModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Zombie;

/** The zombie renderer (the game's armour layers are left out). */
public class ZombieRenderer extends MobRenderer<Zombie, ZombieModel<Zombie>> {
    private static final ResourceLocation f_113178_ = new ResourceLocation("textures/entity/zombie/zombie.png");

    public ZombieRenderer(EntityRendererProvider.Context context) {
        super(context, new ZombieModel<>(HumanoidModel.createStandInRoot()), 0.5F);
    }

    @Override
    public ResourceLocation m_5478_(Zombie entity) {
        return f_113178_;
    }
}
