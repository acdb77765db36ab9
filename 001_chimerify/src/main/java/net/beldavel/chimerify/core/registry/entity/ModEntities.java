/*
 * Declares the mod's entity types, here only the morph acquisition type, through a Forge deferred
 * register in the "chimerify" namespace. register must be given the mod event bus during setup so
 * that Forge creates the entries.
 */
package net.beldavel.chimerify.core.registry.entity;

import net.beldavel.chimerify.core.entity.MorphAcquisitionEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Entity type registry for Chimerify.
 */
public final class ModEntities {

    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "chimerify");

    /**
     * The builder chain, with its 0.5f, 0.5f, 64 and 1 arguments and the id string, runs only when
     * the supplier is called, so this RegistryObject cannot resolve before registration.
     */
    public static final RegistryObject<EntityType<MorphAcquisitionEntity>> MORPH_ACQUISITION =
            ENTITY_TYPES.register("morph_acquisition",
                    () -> EntityType.Builder.<MorphAcquisitionEntity>m_20704_(
                                    MorphAcquisitionEntity::new, MobCategory.MISC
                            )
                            .m_20699_(0.5f, 0.5f)
                            .m_20702_(64)
                            .m_20717_(1)
                            .m_20712_("chimerify:morph_acquisition")
            );

    private ModEntities() {
    }

    public static void register(IEventBus modBus) {
        ENTITY_TYPES.register(modBus);
    }
}
