/*
 * Keeps a per-player ChimeraRuntime for each logical side and decides which runtime callers such
 * as the body and movement proxies see. getRuntime reuses the side's cached runtime until a part
 * reports dirty morphology or pose, or the selected head index changes. Otherwise it builds a
 * fresh runtime from the player capability, or on the client from a cache class reached by
 * reflection. A renderable result is stored as both cached and last good, and its parts' dirty
 * flags are cleared; a non-renderable one is replaced by the last good runtime when one exists.
 */
package net.beldavel.chimerify.core.common.chimera.runtime;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.beldavel.chimerify.core.common.proxy.ChimeraBodyProxy;
import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.beldavel.chimerify.core.player.capability.ChimerifyData;
import net.beldavel.chimerify.core.player.capability.ChimerifyProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ChimeraRuntimeManager {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Last runtime that could render for each player UUID on the non-client side; getRuntime
     * returns it when a newly built runtime cannot render.
     */
    private static final Map<UUID, ChimeraRuntime> lastGoodRuntimes = new ConcurrentHashMap<>();
    /**
     * Current runtime per UUID on the non-client side, reused by getRuntime until a part is dirty
     * or the head index changes.
     */
    private static final Map<UUID, ChimeraRuntime> cachedRuntimes = new ConcurrentHashMap<>();
    /**
     * Client-side counterparts of the maps above, so each logical side keeps its own runtimes.
     */
    private static final Map<UUID, ChimeraRuntime> clientLastGoodRuntimes = new ConcurrentHashMap<>();
    private static final Map<UUID, ChimeraRuntime> clientCachedRuntimes = new ConcurrentHashMap<>();
    /**
     * Resolved by name through reflection in getClientRuntime, and only when the dist is client.
     */
    private static final String CLIENT_CACHE_CLASS = "net.beldavel.chimerify.core.client.ClientChimerifyCache";
    /**
     * Both stay null until ensureClientMethods has found both methods; volatile makes the
     * assignment visible to other threads that read them.
     */
    private static volatile Method clientGetPlayerChimera;
    private static volatile Method clientGetPlayerHeadIndex;

    /**
     * Rebuilds the runtime for a player and refreshes their native bounding box.
     * Also clears cached runtimes to force recalculation.
     */
    public static void rebuildRuntime(Player player) {
        if (player == null) {
            return;
        }
        // Clear cached runtime to force recalculation
        clearCache(player.m_20148_());
        // Refresh the player's dimensions so the bounding box is recalculated
        player.m_6210_();
        // Force a physics collision recalculation if we possess a custom hitbox
        if (ChimeraBodyProxy.hasActiveCustomHitbox(player)) {
        // hasActiveCustomHitbox goes through getRuntime, which rebuilds from current data because
        // the cache was cleared first; the box is replaced only when the pose-adjusted size
        // differs from the reference player size.
        player.m_20011_(ChimeraBodyProxy.makeBoundingBox(
                player,
                player.m_20089_(),
                player.m_20182_()
                ));
        }
    }

    public static Optional<ChimeraRuntime> getRuntime(Player player) {
        if (player == null) {
            return Optional.empty();
        }

        UUID uuid = player.m_20148_();
        Optional<ChimerifyData> cap = player.getCapability(ChimerifyProvider.CHIMERA_DATA).resolve();
        // A missing capability counts as head index 0, so a cached runtime with index 0 can still
        // be reused.
        int currentHeadIndex = cap.map(ChimerifyData::getSelectedHeadIndex).orElse(0);
        boolean clientSide = player.m_9236_().f_46443_;
        Map<UUID, ChimeraRuntime> runtimeCache = clientSide ? clientCachedRuntimes : cachedRuntimes;
        Map<UUID, ChimeraRuntime> lastGoodCache = clientSide ? clientLastGoodRuntimes : lastGoodRuntimes;
        ChimeraRuntime cached = runtimeCache.get(uuid);

        // Reuse the cached runtime unless a part is dirty or the head index changed
        if (cached != null && !isAnythingDirty(cached) && cached.getSelectedHeadIndex() == currentHeadIndex) {
            return Optional.of(cached);
        }

        Optional<ChimeraRuntime> current;
        if (cap.isPresent()) {
            ChimeraRuntime fromCap = ChimeraRuntimeBuilder.fromPlayer(player);
            // On the client, a capability runtime that has no parts or cannot render gives way to
            // one built from the client cache; if that cache has nothing, the capability runtime
            // is kept.
            if (clientSide && (fromCap.getActiveParts().isEmpty() || !fromCap.canRender())) {
                Optional<ChimeraRuntime> fromCache = getClientRuntime(uuid);
                current = fromCache.isPresent() ? fromCache : Optional.of(fromCap);
            } else {
                current = Optional.of(fromCap);
            }
        } else if (clientSide) {
            current = getClientRuntime(uuid);
        } else {
            current = Optional.empty();
        }

        if (current.isPresent()) {
            ChimeraRuntime rt = current.get();
            if (rt.canRender()) {
                // Storing before clearing the dirty flags means the next call finds a clean cached
                // runtime with the same head index and returns it without rebuilding.
                runtimeCache.put(uuid, rt);
                cleanDirtyFlags(rt);
                lastGoodCache.put(uuid, rt);
            } else {
                // A non-renderable runtime is neither cached nor stored as last good; the last
                // good one is returned instead if it exists, otherwise the non-renderable runtime
                // itself. An empty result skips all this and stays empty.
                ChimeraRuntime lastGood = lastGoodCache.get(uuid);
                if (lastGood != null) {
                    return Optional.of(lastGood);
                }
            }
        }

        return current;
    }

    /**
     * True if any active part has its morphology or pose dirty flag set; a runtime with no active
     * parts is never dirty.
     */
    private static boolean isAnythingDirty(ChimeraRuntime runtime) {
        for (ChimerifyPart part : runtime.getActiveParts().values()) {
            if (part.isMorphologyDirty() || part.isPoseDirty()) return true;
        }
        return false;
    }

    private static void cleanDirtyFlags(ChimeraRuntime runtime) {
        for (ChimerifyPart part : runtime.getActiveParts().values()) {
            part.cleanDirtyFlags();
        }
    }

    /**
     * Removes the UUID from all four maps whichever side calls it, so both sides rebuild on their
     * next lookup.
     */
    public static void clearCache(UUID uuid) {
        lastGoodRuntimes.remove(uuid);
        cachedRuntimes.remove(uuid);
        clientLastGoodRuntimes.remove(uuid);
        clientCachedRuntimes.remove(uuid);
    }

    public static void clearAll() {
        lastGoodRuntimes.clear();
        cachedRuntimes.clear();
        clientLastGoodRuntimes.clear();
        clientCachedRuntimes.clear();
    }

    /**
     * Pulls from ClientChimerifyCache via reflection to build a lightweight runtime.
     */
    private static Optional<ChimeraRuntime> getClientRuntime(UUID uuid) {
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return Optional.empty();
        }
        try {
            ensureClientMethods();
            @SuppressWarnings("unchecked")
            Map<String, ChimerifyPart> parts = (Map<String, ChimerifyPart>) clientGetPlayerChimera.invoke(null, uuid);
            // Unboxing a null head index throws, and the catch below turns that into empty, as it
            // does for any reflection failure.
            int headIndex = (Integer) clientGetPlayerHeadIndex.invoke(null, uuid);

            // Null or empty parts give empty, so getRuntime keeps the capability runtime or
            // returns nothing.
            if (parts == null || parts.isEmpty()) {
                return Optional.empty();
            }
            return Optional.of(ChimeraRuntimeBuilder.fromCache(uuid, headIndex, parts));
        } catch (Exception ex) {
            LOGGER.debug("[Chimerify] Failed to fetch client runtime cache for {}", uuid, ex);
            return Optional.empty();
        }
    }

    private static void ensureClientMethods() throws Exception {
        // The fields are assigned only after both lookups succeed, so a failed lookup leaves them
        // null and the next call tries again; the exception goes up to getClientRuntime.
        if (clientGetPlayerChimera != null && clientGetPlayerHeadIndex != null) {
            return;
        }
        Class<?> cacheClass = Class.forName(CLIENT_CACHE_CLASS);
        Method chimeraMethod = cacheClass.getDeclaredMethod("getPlayerChimera", UUID.class);
        Method headMethod = cacheClass.getDeclaredMethod("getPlayerHeadIndex", UUID.class);
        chimeraMethod.setAccessible(true);
        headMethod.setAccessible(true);
        clientGetPlayerChimera = chimeraMethod;
        clientGetPlayerHeadIndex = headMethod;
    }
}
