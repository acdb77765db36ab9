// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.gui.GuiGraphics;
import java.util.*;
import java.util.function.*;

public interface IGuiOverlay {
    void render(ForgeGui p0, GuiGraphics p1, float p2, int p3, int p4);
}
