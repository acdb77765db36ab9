/*
 * Client-only registrations made on the mod event bus. A ChimeraPlayerLayer is attached to the
 * player renderers, MorphAcquisitionRenderer is bound to the morph acquisition entity type, the
 * biomass HUD is registered above every other overlay, and the mod's key mappings are registered.
 * Each handler runs only when Forge posts the matching registration event.
 */
package net.beldavel.chimerify.core.event;

import net.beldavel.chimerify.core.client.input.Keybindings;
import net.beldavel.chimerify.core.client.render.BiomassHudOverlay;
import net.beldavel.chimerify.core.client.render.ChimeraPlayerLayer;
import net.beldavel.chimerify.core.client.render.entity.MorphAcquisitionRenderer;
import net.beldavel.chimerify.core.registry.entity.ModEntities;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "chimerify_core", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ClientModEvents {

    @SubscribeEvent
    public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        // Both player model skin names are covered, so the layer appears whichever model a player
        // uses; a skin with no renderer is skipped.
        String[] SKINS = new String[] { "default", "slim" };

        for (String skin : SKINS) {
            // The result of getSkin is cast through Object to PlayerRenderer. Each renderer gets
            // its own new ChimeraPlayerLayer, passed to m_115326_.
            PlayerRenderer renderer = (PlayerRenderer) (Object) event.getSkin(skin);
            if (renderer != null) {
                renderer.m_115326_(
                        new ChimeraPlayerLayer((RenderLayerParent) renderer)
                );
            }
        }
    }

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(
                (EntityType) ModEntities.MORPH_ACQUISITION.get(),
                MorphAcquisitionRenderer::new
        );
    }

    @SubscribeEvent
    public static void onRegisterGuiOverlays(RegisterGuiOverlaysEvent event) {
        event.registerAboveAll("biomass_hud", BiomassHudOverlay.OVERLAY);
    }

    @SubscribeEvent
    public static void onKeyRegister(RegisterKeyMappingsEvent event) {
        // Each of the seven Keybindings constants is registered here; a mapping added to
        // Keybindings without a line here is never registered with the game.
        event.register(Keybindings.KEY_OPEN_DIGESTER);
        event.register(Keybindings.KEY_OPEN_EDITOR);
        event.register(Keybindings.KEY_OPEN_CHARACTER_STATS);
        event.register(Keybindings.KEY_ABILITY_1);
        event.register(Keybindings.KEY_ABILITY_2);
        event.register(Keybindings.KEY_ABILITY_3);
        event.register(Keybindings.KEY_SWITCH_CAMERA);
    }
}
