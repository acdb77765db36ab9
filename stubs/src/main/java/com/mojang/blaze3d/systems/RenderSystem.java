// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package com.mojang.blaze3d.systems;

import net.minecraft.client.renderer.ShaderInstance;
import java.util.*;
import java.util.function.*;

public class RenderSystem {
    public static void defaultBlendFunc() { }
    public static void depthMask(boolean p0) { }
    public static void disableBlend() { }
    public static void disableCull() { }
    public static void disableDepthTest() { }
    public static void enableBlend() { }
    public static void enableCull() { }
    public static void enableDepthTest() { }
    public static void setShader(Supplier<ShaderInstance> p0) { }
}
