// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvents {
    /** BLAZE_SHOOT */
    public static final SoundEvent f_11923_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "entity.blaze.shoot"));
    /** RABBIT_JUMP */
    public static final SoundEvent f_12354_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "entity.rabbit.jump"));

    private SoundEvents() {
    }
}
