/*
 * Central startup hook: it checks that both event buses are non-null, then registers starter
 * content before the default abilities.
 */
package net.beldavel.chimerify.mod.bootstrap;

import java.util.Objects;

import net.beldavel.chimerify.gameplay.ability.DefaultAbilityBootstrap;
import net.beldavel.chimerify.morph.starter.StarterContentBootstrap;
import net.minecraftforge.eventbus.api.IEventBus;

public final class MainBootstrap {

    private MainBootstrap() {
    }

    public static void init(IEventBus modEventBus, IEventBus forgeEventBus) {
        // A null bus fails fast with a NullPointerException naming the parameter.
        Objects.requireNonNull(modEventBus, "modEventBus");
        Objects.requireNonNull(forgeEventBus, "forgeEventBus");

        StarterContentBootstrap.registerDefaults();
        DefaultAbilityBootstrap.registerDefaults();
    }
}
