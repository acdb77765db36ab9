/*
 * Sets up the mod's shared side. It registers items, sounds and entities on the mod bus, then
 * registers the config, initialises the model extraction backend and subscribes capability event
 * handlers on the Forge bus. Network messages are registered later, during common setup.
 */
package net.beldavel.chimerify.core.bootstrap;

import com.mojang.logging.LogUtils;

import java.util.Objects;

import net.beldavel.chimerify.core.config.ChimerifyConfig;
import net.beldavel.chimerify.core.integration.runtime.ModelExtractionBackendBootstrap;
import net.beldavel.chimerify.core.network.ModMessages;
import net.beldavel.chimerify.core.player.capability.CapabilityEvents;
import net.beldavel.chimerify.core.registry.entity.ModEntities;
import net.beldavel.chimerify.core.registry.item.ModItems;
import net.beldavel.chimerify.core.registry.sound.ModSounds;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

import org.slf4j.Logger;

public final class CoreBootstrap {
    private static final Logger LOGGER = LogUtils.getLogger();

    private CoreBootstrap() {
    }

    public static void init(IEventBus modEventBus, IEventBus forgeEventBus) {
        // A null bus fails here, with the parameter name in the message, before anything is
        // registered.
        IEventBus modBus = Objects.requireNonNull(modEventBus, "modEventBus");
        IEventBus forgeBus = Objects.requireNonNull(forgeEventBus, "forgeEventBus");

        ModItems.register(modBus);
        ModSounds.register(modBus);
        ModEntities.register(modBus);

        ChimerifyConfig.register();

        ModelExtractionBackendBootstrap.ensureInitialized();

        forgeBus.register(CapabilityEvents.class);
        modBus.addListener(CoreBootstrap::onCommonSetup);
    }

    private static void onCommonSetup(FMLCommonSetupEvent event) {
        LOGGER.info("[Chimerify] Common setup started");
        // enqueueWork runs ModMessages.register on the main thread after parallel setup, rather
        // than on the thread handling this event.
        event.enqueueWork(ModMessages::register);
        LOGGER.info("[Chimerify] Network packets registered");
    }
}
