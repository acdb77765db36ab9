/*
 * Registers the client-to-server messages on a SimpleChannel, giving each the next consecutive id
 * starting from the id passed in. It returns the first unused id so that other registrations can
 * continue the sequence: starting at 0, the eleven messages take ids 0 to 10 and 11 is returned.
 * The order of the calls fixes each message's id, so client and server must run the same
 * registrations in the same order. Inserting, removing or reordering a call shifts the id of every
 * message after it.
 */
package net.beldavel.chimerify.core.network.c2s;

import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;

public class C2SPackets {
    public static int register(SimpleChannel channel, int id) {
        // This one is registered through registerMessage without a NetworkDirection, unlike all
        // the builder registrations below.
        channel.registerMessage(id++,
                SpawnFleshChunkC2SPacket.class,
                SpawnFleshChunkC2SPacket::encode,
                SpawnFleshChunkC2SPacket::decode,
                SpawnFleshChunkC2SPacket::handle
        );

        // Each builder registration is tied to PLAY_TO_SERVER and given its handler through
        // consumerMainThread.
        channel.messageBuilder(AbsorbFleshC2SPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .decoder(AbsorbFleshC2SPacket::decode)
                .encoder(AbsorbFleshC2SPacket::encode)
                .consumerMainThread(AbsorbFleshC2SPacket::handle)
                .add();

        channel.messageBuilder(UseAbilityC2SPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .decoder(UseAbilityC2SPacket::decode)
                .encoder(UseAbilityC2SPacket::encode)
                .consumerMainThread(UseAbilityC2SPacket::handle)
                .add();

        channel.messageBuilder(StartIncubationC2SPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .decoder(StartIncubationC2SPacket::decode)
                .encoder(StartIncubationC2SPacket::encode)
                .consumerMainThread(StartIncubationC2SPacket::handle)
                .add();

        // ApplyChimeraC2SPacket is also registered as a direct packet, so both it and the chunked
        // large-payload route below can deliver a chimera layout.
        channel.messageBuilder(ApplyChimeraC2SPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .decoder(ApplyChimeraC2SPacket::decode)
                .encoder(ApplyChimeraC2SPacket::encode)
                .consumerMainThread(ApplyChimeraC2SPacket::handle)
                .add();

        channel.messageBuilder(RequestInventorySyncC2SPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .decoder(RequestInventorySyncC2SPacket::decode)
                .encoder(RequestInventorySyncC2SPacket::encode)
                .consumerMainThread(RequestInventorySyncC2SPacket::handle)
                .add();

        // Delete Part
        channel.messageBuilder(DeleteAbsorbedPartC2SPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .decoder(DeleteAbsorbedPartC2SPacket::decode)
                .encoder(DeleteAbsorbedPartC2SPacket::encode)
                .consumerMainThread(DeleteAbsorbedPartC2SPacket::handle)
                .add();

        // Carries the pieces that LargePayloadTransport splits large payloads into, such as the
        // APPLY_CHIMERA payload.
        channel.messageBuilder(LargePayloadChunkC2SPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .decoder(LargePayloadChunkC2SPacket::decode)
                .encoder(LargePayloadChunkC2SPacket::encode)
                .consumerMainThread(LargePayloadChunkC2SPacket::handle)
                .add();

        channel.messageBuilder(MaterializeFleshC2SPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .decoder(MaterializeFleshC2SPacket::decode)
                .encoder(MaterializeFleshC2SPacket::encode)
                .consumerMainThread(MaterializeFleshC2SPacket::handle)
                .add();

        channel.messageBuilder(AbsorbFromStorageC2SPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .decoder(AbsorbFromStorageC2SPacket::decode)
                .encoder(AbsorbFromStorageC2SPacket::encode)
                .consumerMainThread(AbsorbFromStorageC2SPacket::handle)
                .add();

        channel.messageBuilder(SwitchCameraHeadC2SPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .decoder(SwitchCameraHeadC2SPacket::decode)
                .encoder(SwitchCameraHeadC2SPacket::encode)
                .consumerMainThread(SwitchCameraHeadC2SPacket::handle)
                .add();

        // The counter has been advanced once per registration, so this value is free for the
        // caller's next message.
        return id;
    }
}
