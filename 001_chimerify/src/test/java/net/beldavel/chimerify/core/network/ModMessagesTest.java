package net.beldavel.chimerify.core.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import net.beldavel.chimerify.core.network.c2s.StartIncubationC2SPacket;
import net.beldavel.chimerify.core.player.capability.ChimerifyData;
import net.beldavel.chimerify.core.testsupport.ChimerifyTestWorld;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.StandInNetwork;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ModMessagesTest {

    @AfterEach
    void tearDown() {
        StandInNetwork.localServerPlayer = () -> null;
    }

    /**
     * The client's request crosses the channel as bytes, is decoded on the server and handled for
     * the sending player: the stomach entry becomes the incubation it asked for.
     */
    @Test
    void aClientPacketReachesItsServerHandlerForTheSender() {
        ServerPlayer player = ChimerifyTestWorld.newPlayer("Steve");
        ChimerifyData data = ChimerifyTestWorld.data(player);
        data.setBiomass(40);
        data.addToStomach(ChimerifyTestWorld.zombieEntry(5_000L, "body", "head"));
        StandInNetwork.localServerPlayer = () -> player;

        ModMessages.CHANNEL.sendToServer(new StartIncubationC2SPacket(0, "body"));

        assertNotNull(data.getIncubatingSlot());
        assertEquals("body", data.getIncubatingSlot().targetPartName);
        assertEquals(30, data.getBiomass());
    }
}
