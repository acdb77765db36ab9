/*
 * Forge event handlers that attach the chimera data capability to players and keep each client's
 * copy current. A player gets one ChimerifyProvider under CAPABILITY_KEY. On clone the data is
 * copied across or reset after a death. On login and respawn the handlers either hand the player
 * to the starter-kit bridge or push a full sync. syncDataToPlayer always reassigns part stats,
 * clamps the head index and refreshes attributes before sending any packet. On logout the
 * per-player rate limits and cooldowns keyed by the player's UUID are cleared.
 */
package net.beldavel.chimerify.core.player.capability;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.UUID;

import net.beldavel.chimerify.core.config.ChimerifyConfig;
import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.beldavel.chimerify.core.gameplay.chimera.ChimeraGameplayAttributeService;
import net.beldavel.chimerify.core.gameplay.chimera.ChimeraPartStatService;
import net.beldavel.chimerify.core.gameplay.digestion.DigestionDamagePenaltyService;
import net.beldavel.chimerify.core.network.ModMessages;
import net.beldavel.chimerify.core.network.c2s.RequestInventorySyncC2SPacket;
import net.beldavel.chimerify.core.network.c2s.SwitchCameraHeadC2SPacket;
import net.beldavel.chimerify.core.network.payload.LargePayloadTransport;
import net.beldavel.chimerify.core.network.s2c.SyncAbilitiesS2CPacket;
import net.beldavel.chimerify.core.network.s2c.SyncActiveChimeraS2CPacket;
import net.beldavel.chimerify.core.network.s2c.SyncInventoryS2CPacket;
import net.beldavel.chimerify.core.network.s2c.SyncRuntimeConfigS2CPacket;
import net.beldavel.chimerify.core.spi.CoreBridgeRegistry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.PacketDistributor;

public class CapabilityEvents {

    /**
     * Key under which the provider is attached; a second provider under the same key is avoided by
     * the presence check below.
     */
    private static final ResourceLocation CAPABILITY_KEY = new ResourceLocation("chimerify", "chimera_data");

    @SubscribeEvent
    public static void onAttachCapabilities(AttachCapabilitiesEvent<Entity> event) {
        // Only players carry chimera data; every other entity type leaves the event untouched.
        if (!(event.getObject() instanceof Player)) {
            return;
        }

        Player player = (Player) event.getObject();
        if (player.getCapability(ChimerifyProvider.CHIMERA_DATA).isPresent()) {
            return; // 防止重复附加
        }

        ChimerifyProvider provider = new ChimerifyProvider();
        event.addCapability(CAPABILITY_KEY, provider);
        // Registers the provider's invalidate as a listener, so its capability is invalidated
        // together with the entity's capabilities.
        event.addListener(provider::invalidate);
    }

    // --- HELPER 方法：统一的数据同步辅助工具 ---
    public static void syncDataToPlayer(ServerPlayer player, ChimerifyData data) {
        // Part stats for the active loadout and each absorbed part tree are assigned first, so the
        // attribute refresh and the packets see computed stats.
        ChimeraPartStatService.assignForLoadout(data.getActiveChimera());
        for (ChimerifyPart part : data.getAbsorbedParts()) {
            ChimeraPartStatService.assignForPartTree(part);
        }
        // Clamping comes before the attribute refresh and the head-index packet, so neither sees
        // an index past the current head count.
        clampSelectedHeadIndex(data);
        ChimeraGameplayAttributeService.refresh(player, data);

        // 同步常规状态（消化队列、背包、生物量等）
        SyncInventoryS2CPacket.sendToPlayerLarge(player,
                data.getDigestingQueue(), data.getAbsorbedParts(), data.getIncubatingSlot(),
                data.getFleshStorage().serializeNBT(), data.getBiomass());

        // 同步能力绑定
        ModMessages.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new SyncAbilitiesS2CPacket(new HashMap<>(data.getAbilityBindings())));

        // The current local config snapshot is sent on every full sync, so clients get runtime
        // settings on each login, respawn, clone and dimension change.
        ModMessages.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new SyncRuntimeConfigS2CPacket(ChimerifyConfig.snapshotFromLocalConfig()));

        // The active form goes to the player and to everyone tracking them; players who start
        // tracking later are covered by onStartTracking.
        SyncActiveChimeraS2CPacket.sendToTrackingAndSelfLarge(
                player,
                player.m_20148_(),
                data.getSelectedHeadIndex(),
                data.getActiveChimera());
    }

    /**
     * Wraps the index into the head count. With 3 heads, index 4 becomes 1 and index -1 becomes 2
     * through floorMod; with zero or one head it is forced to 0.
     */
    private static void clampSelectedHeadIndex(ChimerifyData data) {
        if (data == null) {
            return;
        }
        int headCount = ChimeraPartStatService.countHeads(data.getActiveChimera());
        if (headCount <= 1) {
            data.setSelectedHeadIndex(0);
            return;
        }
        data.setSelectedHeadIndex(Math.floorMod(data.getSelectedHeadIndex(), headCount));
    }

    /**
     * Returns true on the first part whose tree carries the starter marker; a null collection
     * counts as no marker.
     */
    private static boolean containsStarterMarker(Iterable<ChimerifyPart> parts) {
        if (parts == null) {
            return false;
        }
        for (ChimerifyPart part : parts) {
            if (containsStarterMarker(part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides whether the starter-kit bridge runs instead of a plain sync. A set respawn flag wins
     * outright. Otherwise a kit is needed for a brand-new player with no marker and no state, or
     * when the active loadout is empty but the bag is not. Example: bag holds two parts and the
     * active map is empty, so needsBrokenLoadoutRecovery is true.
     */
    private static boolean shouldApplyStarterKit(ChimerifyData data) {
        if (data == null) {
            return false;
        }

        if (data.isPendingRespawnStarterKit()) {
            return true;
        }

        boolean hasStarterInBag = containsStarterMarker(data.getAbsorbedParts());
        boolean hasStarterEquipped = containsStarterMarker(data.getActiveChimera().values());
        boolean activeLoadoutMissing = data.getActiveChimera().isEmpty();
        // Biomass and flesh storage are not counted here, so a player holding only biomass still
        // counts as having no persistent state.
        boolean hasAnyPersistentState = !data.getAbsorbedParts().isEmpty()
                || !data.getActiveChimera().isEmpty()
                || !data.getDigestingQueue().isEmpty()
                || data.getIncubatingSlot() != null;

        boolean needsStarterBootstrap = !hasStarterInBag && !hasStarterEquipped && !hasAnyPersistentState;
        boolean needsStarterRecovery = hasStarterInBag && activeLoadoutMissing;
        boolean needsBrokenLoadoutRecovery = activeLoadoutMissing && !data.getAbsorbedParts().isEmpty();
        return needsStarterBootstrap || needsStarterRecovery || needsBrokenLoadoutRecovery;
    }

    /**
     * Depth-first search through the children maps; a part matches when its elementTag begins with
     * "starter_player:".
     */
    private static boolean containsStarterMarker(ChimerifyPart part) {
        if (part == null) {
            return false;
        }
        if (part.elementTag != null && part.elementTag.startsWith("starter_player:")) {
            return true;
        }
        if (part.children == null || part.children.isEmpty()) {
            return false;
        }
        for (ChimerifyPart child : part.children.values()) {
            if (containsStarterMarker(child)) {
                return true;
            }
        }
        return false;
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        Player original = event.getOriginal();
        Player clone = event.getEntity();

        // The original's capabilities are revived so its data can be read, and they are
        // invalidated again once the copy is done.
        original.reviveCaps();

        original.getCapability(ChimerifyProvider.CHIMERA_DATA).ifPresent(originalData -> {
            clone.getCapability(ChimerifyProvider.CHIMERA_DATA).ifPresent(cloneData -> {
                // On death only biomass survives: the clone is reset, biomass is copied over, and
                // the respawn flag is set so shouldApplyStarterKit returns true in
                // onPlayerRespawn.
                if (event.isWasDeath()) {
                    // 死亡：保留生物量，其余全部清零，并标记重生后补发初始套件
                    int oldBiomass = originalData.getBiomass();
                    cloneData.reset();
                    cloneData.setBiomass(oldBiomass);
                    cloneData.setPendingRespawnStarterKit(true);
                } else {
                    // 非死亡克隆：完整保留所有数据
                    cloneData.deserializeNBT(originalData.serializeNBT());
                }

                // Only a server-side clone is synced, using the data that was just copied.
                if (clone instanceof ServerPlayer sp) {
                    syncDataToPlayer(sp, cloneData);
                }
            });
        });

        original.invalidateCaps();
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            player.getCapability(ChimerifyProvider.CHIMERA_DATA).ifPresent(data -> {
                // In the starter-kit branch this handler sends no sync of its own;
                // syncDataToPlayer runs only in the else branch.
                if (shouldApplyStarterKit(data)) {
                    LogUtils.getLogger().info("[Chimerify] Player {} has an incomplete body loadout, applying starter kit recovery.",
                            player.m_7755_().getString());
                    CoreBridgeRegistry.getStarterKitBridge().applyStarterKit(player);
                } else {
                    syncDataToPlayer(player, data);
                }
            });
        }
    }

    /**
     * 重生时若需要初始套件则补发，否则同步数据。
     */
    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // After a death clone the respawn flag is set, so this normally takes the starter-kit
        // branch.
        if (event.getEntity() instanceof ServerPlayer player) {
            player.getCapability(ChimerifyProvider.CHIMERA_DATA).ifPresent(data -> {
                if (shouldApplyStarterKit(data)) {
                    LogUtils.getLogger().info("[Chimerify] Player {} respawned with an incomplete body loadout, reapplying starter kit.",
                            player.m_7755_().getString());
                    CoreBridgeRegistry.getStarterKitBridge().applyStarterKit(player);
                } else {
                    syncDataToPlayer(player, data);
                }
            });
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Clears every per-player limiter and cooldown keyed by this UUID, so no entries
            // outlive the session.
            UUID playerId = player.m_20148_();
            RequestInventorySyncC2SPacket.clearRateLimit(playerId);
            SwitchCameraHeadC2SPacket.clearRateLimit(playerId);
            LargePayloadTransport.clearRateLimit(playerId);
            DigestionDamagePenaltyService.clearCooldown(playerId);
        }
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Both sides must be server players. The packet goes only to the tracking player and
        // carries the target's id, head index and active form.
        if (event.getTarget() instanceof ServerPlayer targetPlayer && event.getEntity() instanceof ServerPlayer trackingPlayer) {
            // 当玩家(trackingPlayer)看到某个玩家(targetPlayer)时，立刻同步那个被看到玩家的最新形态
            targetPlayer.getCapability(ChimerifyProvider.CHIMERA_DATA).ifPresent(data -> {
                SyncActiveChimeraS2CPacket.sendToPlayerLarge(
                    trackingPlayer,
                        targetPlayer.m_20148_(),
                    data.getSelectedHeadIndex(),
                    data.getActiveChimera()
                );
            });
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // A dimension change triggers a full sync, with the same stat assignment, clamping and
            // attribute refresh.
            player.getCapability(ChimerifyProvider.CHIMERA_DATA).ifPresent(data -> syncDataToPlayer(player, data));
        }
    }
}
