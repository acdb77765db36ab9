/*
 * Mod entry point for the id chimerify: the constructor fetches the mod event bus and the global
 * Forge bus and hands both to MainBootstrap.init, which runs default registration.
 */
package net.beldavel.chimerify;

import net.beldavel.chimerify.mod.bootstrap.MainBootstrap;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod("chimerify")
public class Chimerify {
    public Chimerify() {
        final IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();
        final IEventBus forgeEventBus = MinecraftForge.EVENT_BUS;

        MainBootstrap.init(modEventBus, forgeEventBus);
    }
}
