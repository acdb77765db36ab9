// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package com.mojang.blaze3d.platform;

/**
 * Headless window: an 854x480 framebuffer at GUI scale 2, so the GUI-scaled size is 427x240.
 * Screens opened through Minecraft.setScreen get 427x240 as their width/height.
 */
public class Window {
    private int f_85359_ = 854;
    private int f_85360_ = 480;
    private double f_85364_ = 2.0D;

    /** getScreenWidth. */
    public int m_85443_() { return f_85359_; }
    /** getScreenHeight. */
    public int m_85444_() { return f_85360_; }
    /** getWidth (framebuffer). */
    public int m_85441_() { return f_85359_; }
    /** getHeight (framebuffer). */
    public int m_85442_() { return f_85360_; }
    /** getGuiScaledWidth. */
    public int m_85445_() { return (int) Math.ceil(f_85359_ / f_85364_); }
    /** getGuiScaledHeight. */
    public int m_85446_() { return (int) Math.ceil(f_85360_ / f_85364_); }
    /** getGuiScale. */
    public double m_85449_() { return f_85364_; }
}
