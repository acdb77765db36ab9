/*
 * Registers the mod's sound events in the "chimerify" namespace through one deferred register, and
 * builds each event's id from the same name it is registered under. register must be given the mod
 * event bus before any of these fields resolve.
 */
package net.beldavel.chimerify.core.registry.sound;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModSounds {
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "chimerify");

    /**
     * Because name is reused, the registry name and the sound id always match, so "flesh_mutate"
     * gives chimerify:flesh_mutate for both.
     */
    private static RegistryObject<SoundEvent> registerSoundEvent(String name) {
        return SOUND_EVENTS.register(name, () -> SoundEvent.m_262824_(new ResourceLocation("chimerify", name)));
    }

    /**
     * Static fields initialize in text order, so these depend on SOUND_EVENTS being declared above
     * them; if it were moved below, registerSoundEvent would call a null register.
     */
    public static final RegistryObject<SoundEvent> INCUBATION_FINISH =
            registerSoundEvent("incubation_finish");
    public static final RegistryObject<SoundEvent> INCUBATION_FAIL =
            registerSoundEvent("incubation_fail");
    public static final RegistryObject<SoundEvent> BIOME_INFECTION_START =
            registerSoundEvent("biome_infection_start");

    public static final RegistryObject<SoundEvent> CHIMERA_ROAR =
            registerSoundEvent("chimera_roar");
    public static final RegistryObject<SoundEvent> FLESH_MUTATE =
            registerSoundEvent("flesh_mutate");
    public static final RegistryObject<SoundEvent> BIOMASS_ABSORB =
            registerSoundEvent("biomass_absorb");

    public static void register(IEventBus eventBus) {
        SOUND_EVENTS.register(eventBus);
    }
}
