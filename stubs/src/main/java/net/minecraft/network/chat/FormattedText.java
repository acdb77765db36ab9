// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.network.chat;

import java.util.*;
import java.util.function.*;

public interface FormattedText {
}
