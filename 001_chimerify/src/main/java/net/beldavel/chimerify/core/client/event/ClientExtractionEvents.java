/*
 * Tracks, on the client, which non-player entities the server wants a model snapshot from. It
 * builds that snapshot as NBT and sends it back with the server's token. registerPendingExtraction
 * stores a token and an expiry tick per entity id in a shared concurrent map. A send is then tried
 * right away if the entity is found with m_6084_ false, on the death event, and on each living
 * tick while the entry stays pending. trySendSnapshot sends only for a live, unexpired entry and
 * removes it afterwards. The tick handler also drops entries on expiry, on m_213877_ or m_6084_,
 * or after eight failed attempts.
 */
package net.beldavel.chimerify.core.client.event;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.beldavel.chimerify.core.client.render.part.ModelExtractorFacade;
import net.beldavel.chimerify.core.network.c2s.SpawnFleshChunkC2SPacket;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "chimerify_core", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientExtractionEvents {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Limit on false results from trySendSnapshot in the tick handler before the entry is
     * abandoned.
     */
    private static final int MAX_CLIENT_EXTRACTION_RETRIES = 8;
    /**
     * Keyed by entity id, so registering the same id again replaces the earlier token and resets
     * its retry count.
     */
    private static final Map<Integer, PendingClientExtraction> PENDING = new ConcurrentHashMap<>();

    private ClientExtractionEvents() {
    }

    public static void registerPendingExtraction(int victimEntityId, long extractionToken, long expiresAtGameTick) {
        // A non-positive id or a zero token registers nothing.
        if (victimEntityId <= 0 || extractionToken == 0L) {
            return;
        }

        PENDING.put(victimEntityId, new PendingClientExtraction(extractionToken, expiresAtGameTick));

        // The entry stays stored even when there is no level yet, so the tick handler can still
        // act on it later.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }

        Entity entity = mc.f_91073_.m_6815_(victimEntityId);
        // Tries a send straight away only when the entity is already found with m_6084_ false,
        // because it may receive no further death event.
        if (entity instanceof LivingEntity living && !living.m_6084_()) {
            trySendSnapshot(living);
        }
    }

    /**
     * Empties the whole map; PreviewEntityEvents calls this on level unload and logout.
     */
    public static void clearPendingExtractions() {
        PENDING.clear();
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        // Returns early unless m_5776_ holds for the entity's level, and never for players;
        // entities with no pending entry fall through as a no-op inside trySendSnapshot.
        if (!entity.m_9236_().m_5776_() || entity instanceof Player) {
            return;
        }

        trySendSnapshot(entity);
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (!entity.m_9236_().m_5776_() || entity instanceof Player) {
            return;
        }

        int entityId = entity.m_19879_();
        PendingClientExtraction pending = PENDING.get(entityId);
        if (pending == null) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        // Expiry is strict: with expiresAtGameTick 1000, the entry still counts at tick 1000 and
        // is dropped at 1001.
        if (mc.f_91073_ == null || mc.f_91073_.m_46467_() > pending.expiresAtGameTick) {
            PENDING.remove(entityId);
            return;
        }

        // An entity that reports m_213877_ or m_6084_ is no longer a snapshot candidate, so its
        // entry is discarded instead of waiting for expiry.
        if (entity.m_213877_() || entity.m_6084_()) {
            PENDING.remove(entityId);
            return;
        }

        // Waits without spending a retry until f_20919_ reaches at least 1.
        if (entity.f_20919_ < 1) {
            return;
        }

        boolean sent = trySendSnapshot(entity);
        if (sent) {
            PENDING.remove(entityId);
            return;
        }

        // Only a false result from trySendSnapshot advances the count: with the limit 8, the
        // eighth failure removes the entry.
        pending.retryCount++;
        if (pending.retryCount >= MAX_CLIENT_EXTRACTION_RETRIES) {
            PENDING.remove(entityId);
        }
    }

    private static boolean trySendSnapshot(LivingEntity entity) {
        if (entity == null || entity instanceof Player) {
            return false;
        }

        // Re-reads the entry, since this is also reached from the death event and from
        // registration, which do no checks of their own.
        PendingClientExtraction pending = PENDING.get(entity.m_19879_());
        if (pending == null) {
            return false;
        }

        Minecraft mc = Minecraft.m_91087_();
        // Same strict expiry rule as the tick handler, so all three paths agree on when a token is
        // stale.
        if (mc.f_91073_ == null || mc.f_91073_.m_46467_() > pending.expiresAtGameTick) {
            PENDING.remove(entity.m_19879_());
            return false;
        }

        CompoundTag partsNBT = ModelExtractorFacade.extractAll(entity);
        // A null extraction becomes an empty tag, so the server still receives a reply that
        // carries the token.
        if (partsNBT == null) {
            partsNBT = new CompoundTag();
        }

        // Keys are copied and sorted only so the debug log lists them in a stable order.
        List<String> rootKeys = new ArrayList<>(partsNBT.m_128431_());
        rootKeys.sort(String::compareTo);
        LOGGER.debug(
            "[Chimerify][RewardFlow] client_extraction_snapshot entityType={} entityId={} rootCount={} rootKeys={} fallbackOnly={}",
            EntityType.m_20613_(entity.m_6095_()),
            entity.m_19879_(),
            rootKeys.size(),
            rootKeys,
            partsNBT.m_128456_()
        );

        SpawnFleshChunkC2SPacket.sendToServerLarge(new SpawnFleshChunkC2SPacket(
            entity.m_19879_(),
            pending.extractionToken,
            partsNBT
        ));
        // Two-argument remove deletes only this exact entry, so a newer registration for the same
        // id made meanwhile survives.
        PENDING.remove(entity.m_19879_(), pending);
        return true;
    }

    /**
     * Holds one pending request: the token echoed to the server, the last valid tick and a counter
     * that only the tick handler changes.
     */
    private static final class PendingClientExtraction {
        private final long extractionToken;
        private final long expiresAtGameTick;
        private int retryCount;

        private PendingClientExtraction(long extractionToken, long expiresAtGameTick) {
            this.extractionToken = extractionToken;
            this.expiresAtGameTick = expiresAtGameTick;
            this.retryCount = 0;
        }
    }
}
