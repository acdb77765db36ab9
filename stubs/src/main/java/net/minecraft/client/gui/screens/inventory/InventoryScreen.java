// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;
import org.joml.Quaternionf;
import java.util.*;
import java.util.function.*;

public class InventoryScreen {
    public static void m_280432_(GuiGraphics p0, int p1, int p2, int p3, Quaternionf p4, Quaternionf p5, LivingEntity p6) { }
}
