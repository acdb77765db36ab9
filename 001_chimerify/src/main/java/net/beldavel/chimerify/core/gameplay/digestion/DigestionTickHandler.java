/*
 * Per-tick entry point that passes a player to DigestionProcessor with a fixed 50 ms step, one
 * game tick at 20 ticks per second.
 */
package net.beldavel.chimerify.core.gameplay.digestion;

import net.beldavel.chimerify.core.player.capability.ChimerifyData;
import net.minecraft.server.level.ServerPlayer;

public final class DigestionTickHandler {

    private static final long TICK_MS = 50L;

    private final DigestionProcessor processor;

    public DigestionTickHandler() {
        this.processor = new DigestionProcessor();
    }

    public void handle(ServerPlayer player, ChimerifyData data) {
        processor.processTick(player, data, TICK_MS);
    }
}
