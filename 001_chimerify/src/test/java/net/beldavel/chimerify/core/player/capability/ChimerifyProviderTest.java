package net.beldavel.chimerify.core.player.capability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.beldavel.chimerify.core.data.IncubatingEntry;
import net.beldavel.chimerify.core.testsupport.ChimerifyTestWorld;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class ChimerifyProviderTest {

    /**
     * What the provider saves with the player is what a fresh provider loads back on the next
     * login: biomass, the stomach and the incubation slot.
     */
    @Test
    void aSavedPlayerLoadsBackIntoANewProvider() {
        ChimerifyProvider saved = new ChimerifyProvider();
        ChimerifyData before = saved.getCapability(ChimerifyProvider.CHIMERA_DATA, null).orElse(null);
        before.setBiomass(42);
        before.addToStomach(ChimerifyTestWorld.zombieEntry(90_000L, "head"));
        before.setIncubatingSlot(new IncubatingEntry(new ResourceLocation("minecraft", "zombie"), "head",
                new CompoundTag(), new BlockPos(1, 2, 3), 7_000L));

        ChimerifyProvider loaded = new ChimerifyProvider();
        loaded.deserializeNBT(saved.serializeNBT());
        ChimerifyData after = loaded.getCapability(ChimerifyProvider.CHIMERA_DATA, null).orElse(null);

        assertEquals(42, after.getBiomass());
        assertEquals(1, after.getDigestingQueue().size());
        assertEquals(90_000L, after.getDigestingQueue().get(0).requiredOnlineMillis);
        assertEquals(new BlockPos(1, 2, 3), after.getIncubatingSlot().anchorPos);
    }

    /**
     * Death invalidates the dead player's capabilities before the clone event; the clone handler
     * revives them to copy the surviving biomass, so the provider must answer again after that.
     */
    @Test
    void biomassSurvivesDeathIntoTheRespawnedPlayer() {
        ServerPlayer dead = ChimerifyTestWorld.newPlayer("Alex");
        ChimerifyTestWorld.data(dead).setBiomass(33);
        dead.invalidateCaps();

        ServerPlayer respawned = new ServerPlayer(dead.m_20194_(), dead.m_284548_(), dead.m_36316_());
        respawned.m_9015_(dead, false);

        ChimerifyData data = ChimerifyTestWorld.data(respawned);
        assertEquals(33, data.getBiomass());
        assertTrue(data.isPendingRespawnStarterKit());
    }
}
