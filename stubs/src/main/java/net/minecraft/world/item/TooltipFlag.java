// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.world.item;

public interface TooltipFlag {
    /** The plain tooltip (F3+H off). */
    TooltipFlag NORMAL = () -> false;
    /** The advanced tooltip (F3+H on). */
    TooltipFlag ADVANCED = () -> true;

    /** isAdvanced */
    boolean m_7050_();
}
