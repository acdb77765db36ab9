// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraftforge.network.simple;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.StandInNetwork;

/**
 * A channel of message types, each with an id (one byte on the wire, 0..255), an encoder, a decoder
 * and a handler, and optionally the one direction it may travel. Every send really crosses as
 * bytes: the id and the encoder's output are written into a buffer, copied out, and the receiving
 * side reads the id back, decodes a new message from a fresh FriendlyByteBuf over a copy and calls
 * the handler with a NetworkEvent.Context, all synchronously. Where messages go is decided by
 * StandInNetwork (see there). A message sent the wrong way for its declared direction is dropped
 * (the game's receiving side refuses it). Encoder, decoder and handler failures reach the sender.
 */
public class SimpleChannel {
    private final ResourceLocation name;
    private final Map<Integer, Entry<?>> byId = new ConcurrentHashMap<>();
    private final Map<Class<?>, Entry<?>> byClass = new ConcurrentHashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public ResourceLocation getName() { return name; }

    public <MSG> SimpleChannel.MessageBuilder<MSG> messageBuilder(Class<MSG> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, id, direction);
    }

    public <MSG> SimpleChannel.MessageBuilder<MSG> messageBuilder(Class<MSG> type, int id) {
        return new MessageBuilder<>(this, type, id, null);
    }

    /** Registers a message type allowed in both directions; answers the registration. */
    public <MSG> Object registerMessage(int id, Class<MSG> type, BiConsumer<MSG, FriendlyByteBuf> encoder,
                                        Function<FriendlyByteBuf, MSG> decoder,
                                        BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler) {
        return add(new Entry<>(id, type, null, encoder, decoder, handler));
    }

    private <MSG> Entry<MSG> add(Entry<MSG> entry) {
        if (entry.id < 0 || entry.id > 255) {
            throw new IllegalArgumentException("Message id out of range 0..255: " + entry.id);
        }
        if (byId.containsKey(entry.id)) {
            throw new IllegalArgumentException("Message id " + entry.id + " already used on channel " + name);
        }
        if (byClass.containsKey(entry.type)) {
            throw new IllegalArgumentException("Message class " + entry.type.getName() + " already registered on channel " + name);
        }
        byId.put(entry.id, entry);
        byClass.put(entry.type, entry);
        return entry;
    }

    /** Server to client: delivered to the local client when a target player is the local one. */
    public <MSG> void send(PacketDistributor.PacketTarget target, MSG message) {
        for (ServerPlayer player : target.getPlayers()) {
            Boolean local = StandInNetwork.isLocalClient.apply(player);
            if (local != null && local) {
                if (deliver(message, NetworkDirection.PLAY_TO_CLIENT, null)) {
                    StandInNetwork.deliveredToClient.incrementAndGet();
                }
            } else {
                encode(entryFor(message), message);
                StandInNetwork.dropped.incrementAndGet();
            }
        }
    }

    /** Client to server, as sent by StandInNetwork.localServerPlayer (dropped while there is none). */
    public <MSG> void sendToServer(MSG message) {
        ServerPlayer sender = StandInNetwork.localServerPlayer.get();
        if (sender == null) {
            encode(entryFor(message), message);
            StandInNetwork.dropped.incrementAndGet();
            return;
        }
        if (deliver(message, NetworkDirection.PLAY_TO_SERVER, sender)) {
            StandInNetwork.deliveredToServer.incrementAndGet();
        }
    }

    @SuppressWarnings("unchecked")
    private <MSG> Entry<MSG> entryFor(MSG message) {
        Entry<?> entry = byClass.get(message.getClass());
        if (entry == null) {
            throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on channel " + name);
        }
        return (Entry<MSG>) entry;
    }

    private <MSG> byte[] encode(Entry<MSG> entry, MSG message) {
        ByteBuf raw = Unpooled.buffer();
        try {
            raw.writeByte(entry.id);
            entry.encoder.accept(message, new FriendlyByteBuf(raw));
            byte[] bytes = new byte[raw.readableBytes()];
            raw.getBytes(raw.readerIndex(), bytes);
            return bytes;
        } finally {
            raw.release();
        }
    }

    private <MSG> boolean deliver(MSG message, NetworkDirection direction, ServerPlayer sender) {
        Entry<MSG> sent = entryFor(message);
        byte[] bytes = encode(sent, message);
        if (sent.direction != null && sent.direction != direction) {
            StandInNetwork.dropped.incrementAndGet();
            System.err.println("[StandInNetwork] " + sent.type.getName() + " is " + sent.direction + " only; dropped a "
                    + direction + " send");
            return false;
        }
        ByteBuf in = Unpooled.wrappedBuffer(bytes);
        try {
            Entry<?> received = byId.get((int) in.readUnsignedByte());
            handle(received, new FriendlyByteBuf(in), new NetworkEvent.Context(direction, sender));
        } finally {
            in.release();
        }
        return true;
    }

    private static <MSG> void handle(Entry<MSG> entry, FriendlyByteBuf buf, NetworkEvent.Context context) {
        MSG decoded = entry.decoder.apply(buf);
        entry.handler.accept(decoded, () -> context);
    }

    private record Entry<MSG>(int id, Class<MSG> type, NetworkDirection direction,
                              BiConsumer<MSG, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, MSG> decoder,
                              BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler) {
    }

    /** Collects one message type's parts; add() registers it (encoder, decoder and handler required). */
    public static class MessageBuilder<MSG> {
        private final SimpleChannel channel;
        private final Class<MSG> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<MSG, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, MSG> decoder;
        private BiConsumer<MSG, Supplier<NetworkEvent.Context>> consumer;

        private MessageBuilder(SimpleChannel channel, Class<MSG> type, int id, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public SimpleChannel.MessageBuilder<MSG> encoder(BiConsumer<MSG, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public SimpleChannel.MessageBuilder<MSG> decoder(Function<FriendlyByteBuf, MSG> decoder) {
            this.decoder = decoder;
            return this;
        }

        /** The handler, run on the receiving side's main thread (the stand-in's only thread). */
        public SimpleChannel.MessageBuilder<MSG> consumerMainThread(BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler) {
            this.consumer = handler;
            return this;
        }

        public void add() {
            channel.add(new Entry<>(id, type, direction,
                    Objects.requireNonNull(encoder, "encoder"),
                    Objects.requireNonNull(decoder, "decoder"),
                    Objects.requireNonNull(consumer, "consumer")));
        }
    }
}
