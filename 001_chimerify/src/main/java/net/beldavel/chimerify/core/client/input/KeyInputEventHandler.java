/*
 * Turns presses of the mod's key mappings into actions on each Forge key input event. Three keys
 * open the digesting, editor and character stats screens. Three send UseAbilityC2SPacket with the
 * indices 0, 1 and 2, and one sends SwitchCameraHeadC2SPacket. Nothing runs while f_91074_ is null
 * or f_91080_ is non-null.
 */
package net.beldavel.chimerify.core.client.input;

import com.mojang.logging.LogUtils;

import net.beldavel.chimerify.core.client.screen.CharacterStatsScreen;
import net.beldavel.chimerify.core.client.screen.DigestingScreen;
import net.beldavel.chimerify.core.client.screen.editor.EditorScreen;
import net.beldavel.chimerify.core.network.ModMessages;
import net.beldavel.chimerify.core.network.c2s.SwitchCameraHeadC2SPacket;
import net.beldavel.chimerify.core.network.c2s.UseAbilityC2SPacket;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "chimerify_core", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class KeyInputEventHandler {
    private static final Logger LOGGER = LogUtils.getLogger();

    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        Minecraft mc = Minecraft.m_91087_();
        // The f_91080_ check happens only once, so a screen opened by an earlier loop below does
        // not stop the later loops in the same call.
        if (mc.f_91074_ == null || mc.f_91080_ != null) {
            return;
        }

        // Each loop repeats while m_90859_ returns true, so several queued presses each act; for
        // the screen keys every extra press builds and sets a new screen.
        while (Keybindings.KEY_OPEN_DIGESTER.m_90859_()) {
            mc.m_91152_(new DigestingScreen());
        }
        while (Keybindings.KEY_OPEN_EDITOR.m_90859_()) {
            mc.m_91152_(new EditorScreen());
        }
        while (Keybindings.KEY_OPEN_CHARACTER_STATS.m_90859_()) {
            mc.m_91152_(new CharacterStatsScreen());
        }
        // Ability indices are zero-based: KEY_ABILITY_1 sends 0 and KEY_ABILITY_3 sends 2.
        while (Keybindings.KEY_ABILITY_1.m_90859_()) {
            ModMessages.CHANNEL.sendToServer(new UseAbilityC2SPacket(0));
        }
        while (Keybindings.KEY_ABILITY_2.m_90859_()) {
            ModMessages.CHANNEL.sendToServer(new UseAbilityC2SPacket(1));
        }
        while (Keybindings.KEY_ABILITY_3.m_90859_()) {
            ModMessages.CHANNEL.sendToServer(new UseAbilityC2SPacket(2));
        }

        while (Keybindings.KEY_SWITCH_CAMERA.m_90859_()) {
            LOGGER.debug("[Chimerify] Switch head key pressed");
            ModMessages.CHANNEL.sendToServer(new SwitchCameraHeadC2SPacket());
        }
    }
}
