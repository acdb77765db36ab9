/*
 * Registers the mod's items in the "chimerify" namespace through a Forge deferred register. The
 * flesh chunk's constructor reference is the lazy supplier, so FLESH_CHUNK resolves only after
 * register has been given the mod event bus.
 */
package net.beldavel.chimerify.core.registry.item;

import net.beldavel.chimerify.core.item.FleshChunkItem;
import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModItems {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS,
            "chimerify");

    public static final RegistryObject<FleshChunkItem> FLESH_CHUNK = ITEMS.register("flesh_chunk",
            FleshChunkItem::new);

    public static void register(IEventBus bus) {
        ITEMS.register(bus);
    }
}
