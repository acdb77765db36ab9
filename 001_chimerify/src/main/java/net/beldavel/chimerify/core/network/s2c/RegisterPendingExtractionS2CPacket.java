/*
 * Tells the client about a pending extraction: the victim entity id, a token, and the game tick at
 * which it expires. The client handler reaches ClientExtractionEvents only through reflection, so
 * this class holds no compile-time reference to it. The Method found is cached in a volatile field
 * after the first successful lookup.
 */
package net.beldavel.chimerify.core.network.s2c;

import java.lang.reflect.Method;
import java.util.function.Supplier;

import net.beldavel.chimerify.core.network.ModMessages;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RegisterPendingExtractionS2CPacket {
	private static final Logger LOGGER = LogManager.getLogger();
	private static final String CLIENT_EVENTS_CLASS =
			"net.beldavel.chimerify.core.client.event.ClientExtractionEvents";
	private static volatile Method registerPendingMethod;

	private final int victimEntityId;
	private final long extractionToken;
	private final long expiresAtGameTick;

	public RegisterPendingExtractionS2CPacket(int victimEntityId, long extractionToken, long expiresAtGameTick) {
		this.victimEntityId = victimEntityId;
		this.extractionToken = extractionToken;
		this.expiresAtGameTick = expiresAtGameTick;
	}

	public static void sendToPlayer(ServerPlayer player, int victimEntityId, long extractionToken, long expiresAtGameTick) {
		if (player == null) {
			return;
		}

		ModMessages.CHANNEL.send(
				PacketDistributor.PLAYER.with(() -> player),
				new RegisterPendingExtractionS2CPacket(victimEntityId, extractionToken, expiresAtGameTick)
		);
	}

	public static void encode(RegisterPendingExtractionS2CPacket msg, FriendlyByteBuf buf) {
		// The order int, long, long must match decode's reads exactly.
		buf.writeInt(msg.victimEntityId);
		buf.writeLong(msg.extractionToken);
		buf.writeLong(msg.expiresAtGameTick);
	}

	public static RegisterPendingExtractionS2CPacket decode(FriendlyByteBuf buf) {
		return new RegisterPendingExtractionS2CPacket(
				buf.readInt(),
				buf.readLong(),
				buf.readLong()
		);
	}

	public static void handle(RegisterPendingExtractionS2CPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
		NetworkEvent.Context ctx = ctxSupplier.get();
		ctx.setPacketHandled(true);
		ctx.enqueueWork(() -> handleOnClient(msg));
	}

	@OnlyIn(Dist.CLIENT)
	private static void handleOnClient(RegisterPendingExtractionS2CPacket msg) {
		try {
			// The volatile field is read once into a local, so the null check and the invoke use
			// the same value. Two racing lookups would both store an equivalent Method.
			Method method = registerPendingMethod;
			if (method == null) {
				Class<?> eventsClass = Class.forName(CLIENT_EVENTS_CLASS);
				// The parameter types must match the target's declared signature exactly;
				// otherwise getDeclaredMethod throws and the packet is dropped by the catch.
				method = eventsClass.getDeclaredMethod(
						"registerPendingExtraction",
						int.class,
						long.class,
						long.class
				);
				// Lets the call go through even when the target method is not public.
				method.setAccessible(true);
				registerPendingMethod = method;
			}
			// A null receiver only works for a static target; otherwise invoke throws and the
			// catch below logs it at debug level.
			method.invoke(null, msg.victimEntityId, msg.extractionToken, msg.expiresAtGameTick);
		} catch (Exception ex) {
			// Keep packet handling resilient if client classes are unavailable.
			LOGGER.debug("[Chimerify] Failed to dispatch pending extraction packet on client", ex);
		}
	}
}
