package net.beldavel.chimerify.core;

import net.beldavel.chimerify.core.bootstrap.CoreBootstrap;
import net.beldavel.chimerify.core.integration.runtime.AddonRequirementValidator;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Mod entrypoint for the Chimerify core module.
 */
@Mod("chimerify_core")
public final class ChimerifyCore {
    /**
     * Validates addon requirements and initializes bootstrap with the core event buses.
     */
    public ChimerifyCore() {
        // Runs before bootstrap, so a failed addon check throws out of the constructor before any
        // listener is registered on either event bus.
        AddonRequirementValidator.validateOrThrow();
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();
        IEventBus forgeEventBus = MinecraftForge.EVENT_BUS;
        CoreBootstrap.init(modEventBus, forgeEventBus);
    }
}
