/*
 * Registers the mod's server-to-client messages on a Forge SimpleChannel, giving each a numeric id
 * in turn and wiring up its decoder, encoder and handler. Every message is marked PLAY_TO_CLIENT.
 * Each handler is registered through consumerMainThread, so it runs on the main thread rather than
 * the network thread.
 */
package net.beldavel.chimerify.core.network.s2c;

import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;

public class S2CPackets {
    /**
     * Takes the first free id and returns the next free one after all eight registrations, so the
     * caller can keep numbering further messages. For example, passing 5 gives ids 5 through 12
     * and returns 13.
     */
    public static int register(SimpleChannel channel, int id) {
        // Ids follow the order of these blocks, so client and server must run the same
        // registration order. Inserting or moving a block shifts the id of every message after it.
        channel.messageBuilder(SyncInventoryS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncInventoryS2CPacket::decode)
                .encoder(SyncInventoryS2CPacket::encode)
                .consumerMainThread(SyncInventoryS2CPacket::handle)
                .add();

        channel.messageBuilder(SyncActiveChimeraS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncActiveChimeraS2CPacket::decode)
                .encoder(SyncActiveChimeraS2CPacket::encode)
                .consumerMainThread(SyncActiveChimeraS2CPacket::handle)
                .add();

        channel.messageBuilder(IncubationWarningS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(IncubationWarningS2CPacket::decode)
                .encoder(IncubationWarningS2CPacket::encode)
                .consumerMainThread(IncubationWarningS2CPacket::handle)
                .add();

        channel.messageBuilder(DigestionPenaltyFeedbackS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(DigestionPenaltyFeedbackS2CPacket::decode)
                .encoder(DigestionPenaltyFeedbackS2CPacket::encode)
                .consumerMainThread(DigestionPenaltyFeedbackS2CPacket::handle)
                .add();

        channel.messageBuilder(SyncAbilitiesS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncAbilitiesS2CPacket::decode)
                .encoder(SyncAbilitiesS2CPacket::encode)
                .consumerMainThread(SyncAbilitiesS2CPacket::handle)
                .add();

        channel.messageBuilder(LargePayloadChunkS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(LargePayloadChunkS2CPacket::decode)
                .encoder(LargePayloadChunkS2CPacket::encode)
                .consumerMainThread(LargePayloadChunkS2CPacket::handle)
                .add();

        channel.messageBuilder(SyncRuntimeConfigS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncRuntimeConfigS2CPacket::decode)
                .encoder(SyncRuntimeConfigS2CPacket::encode)
                .consumerMainThread(SyncRuntimeConfigS2CPacket::handle)
                .add();

        channel.messageBuilder(RegisterPendingExtractionS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(RegisterPendingExtractionS2CPacket::decode)
                .encoder(RegisterPendingExtractionS2CPacket::encode)
                .consumerMainThread(RegisterPendingExtractionS2CPacket::handle)
                .add();

        // The counter was post-incremented on each registration, so it is already one past the
        // last id used.
        return id;
    }

}
