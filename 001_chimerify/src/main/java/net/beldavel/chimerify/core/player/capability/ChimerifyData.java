/*
 * Holds one player's chimera state as nine sub-state objects, and most methods forward straight to
 * one of them. Several paths add rules on top. Stomach entries are sanitized and clamped before
 * storage. Parts entering the bag, the active loadout or the pending loadout get their stats
 * assigned first. A pending chimera stays staged until applyPendingChimera moves it and its
 * bindings into the active slots. Humanity is recalculated from the active part count whenever the
 * active loadout changes. NBT round-trips each sub-state under its own key, and loading repairs
 * any part tree that lacks stat contributions.
 */
package net.beldavel.chimerify.core.player.capability;

import java.util.List;
import java.util.Map;

import net.beldavel.chimerify.api.view.ChimeraStateView;
import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.beldavel.chimerify.core.data.DigestingEntry;
import net.beldavel.chimerify.core.data.IncubatingEntry;
import net.beldavel.chimerify.core.gameplay.digestion.ServerPartSanitizer;
import net.beldavel.chimerify.core.player.capability.state.AbilityState;
import net.beldavel.chimerify.core.player.capability.state.BiomassState;
import net.beldavel.chimerify.core.player.capability.state.BiomeExposureState;
import net.beldavel.chimerify.core.player.capability.state.BodyState;
import net.beldavel.chimerify.core.player.capability.state.ChimeraLoadoutState;
import net.beldavel.chimerify.core.player.capability.state.DigestionState;
import net.beldavel.chimerify.core.player.capability.state.FleshStorageState;
import net.beldavel.chimerify.core.player.capability.state.HumanityState;
import net.beldavel.chimerify.core.player.capability.state.IncubationState;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.capabilities.AutoRegisterCapability;

/**
 * 玩家的 Chimera（融合怪）状态数据持有者。
 * 作为 Forge Capability 附着在玩家实体上，存储各子状态对象，例如：
 * <ul>
 *   <li>{@link DigestionState} — 胃（消化队列 + 容量）</li>
 *   <li>{@link IncubationState} — 宫（孵化槽）</li>
 *   <li>{@link ChimeraLoadoutState} — 背包 + 当前激活形态</li>
 *   <li>{@link AbilityState} — 技能绑定</li>
 * </ul>
 * <p>各子状态的具体逻辑（if/else、tick 计算、NBT 序列化）均由对应子类负责。
 */
@AutoRegisterCapability
public class ChimerifyData implements ChimeraStateView {

    // ---- 胃最大容量 ----
    public static final int MAX_STOMACH_CAPACITY = 5;

    /**
     * Sub-states are final and created with this object; reset clears them in place rather than
     * replacing them.
     */
    private final DigestionState digestionState = new DigestionState();
    private final IncubationState incubationState = new IncubationState();
    private final ChimeraLoadoutState loadoutState = new ChimeraLoadoutState();
    private final AbilityState abilityState = new AbilityState();
    private final HumanityState humanityState = new HumanityState();
    private final BiomeExposureState biomeState = new BiomeExposureState();
    private final FleshStorageState fleshStorageState = new FleshStorageState();
    private final BodyState bodyState = new BodyState();
    /**
     * Biomass is the one sub-state that reset leaves alone, so callers can carry it across a
     * death.
     */
    private final BiomassState biomassState = new BiomassState();

    // ---- 消化队列 getter（代理到 DigestionState） ----

    public List<DigestingEntry> getDigestingQueue() {
        // Returns whatever DigestionState hands back; this class makes no copy, so callers may see
        // later changes.
        return digestionState.getQueue();
    }

    // ---- 孵化槽 getter（代理到 IncubationState） ----

    public IncubatingEntry getIncubatingSlot() {
        return incubationState.getSlot();
    }

    // ---- 背包 getter（代理到 ChimeraLoadoutState） ----

    public List<ChimerifyPart> getAbsorbedParts() {
        return loadoutState.getAbsorbedParts();
    }

    public Map<String, ChimerifyPart> getActiveChimera() {
        return loadoutState.getActiveChimera();
    }

    @Override
    public java.util.Collection<? extends net.beldavel.chimerify.api.view.ChimeraPartView> activeParts() {
        // The view exposes the values of the active map, one per occupied slot.
        return getActiveChimera().values();
    }

    @Override
    public int biomass() {
        return getBiomass();
    }

    @Override
    public boolean incubating() {
        // Incubation counts as active exactly when the slot is non-null.
        return getIncubatingSlot() != null;
    }

    // ---- 能力绑定 getter（代理到 AbilityState） ----

    public Map<Integer, String> getAbilityBindings() {
        return abilityState.getAbilityBindings();
    }

    // ---- 待应用形态 getter/setter ----
    public boolean hasPendingChimera() {
        return loadoutState.hasPendingChimera();
    }

    public boolean isPendingRespawnStarterKit() {
        // Set during a death clone and read by the login and respawn handlers to choose the
        // starter-kit path.
        return loadoutState.isPendingRespawnStarterKit();
    }

    /** 当前人性缩放。 */
    public float getHumanityScale() {
        return humanityState.getHumanityScale();
    }

    /** 按生物群系统计的累计暴露时间（单位：tick）。 */
    public Map<ResourceLocation, Long> getBiomeExposureTicks() {
        return biomeState.getBiomeExposureTicks();
    }

    public FleshStorageState getFleshStorage() {
        return fleshStorageState;
    }

    public int getSelectedHeadIndex() {
        return bodyState.getSelectedHeadIndex();
    }

    public void setSelectedHeadIndex(int index) {
        // No range check is made here; CapabilityEvents wraps the index into the head count before
        // syncing.
        bodyState.setSelectedHeadIndex(index);
    }

    // ---- 生物量 ----

    public int getBiomass() {
        return biomassState.getBiomass();
    }

    public void setBiomass(int value) {
        biomassState.setBiomass(value);
    }

    public void addBiomass(int delta) {
        biomassState.addBiomass(delta);
    }

    public boolean consumeBiomass(int delta) {
        // The outcome and any change to the stored amount come from BiomassState.consumeBiomass.
        return biomassState.consumeBiomass(delta);
    }

    // =========================================================================
    // 胃操作
    // =========================================================================

    /** 尝试入胃（先净化部位数据），成功返回 true，否则返回 false。 */
    public boolean addToStomach(DigestingEntry entry) {
        // An entry without an entity type cannot be sanitized, so it is refused before any change
        // is made.
        if (entry == null || entry.entityType == null) return false;
        CompoundTag sanitizedParts = ServerPartSanitizer.sanitizeRootSnapshotToTag(entry.partsNBT, entry.entityType);
        // When m_128456_ reports true for the sanitized tag, the entry is refused and left
        // unmodified.
        if (sanitizedParts.m_128456_()) {
            return false;
        }
        // The caller's entry is changed here, before the stomach accepts it, so its parts tag and
        // timings stay altered even if digestionState refuses it.
        entry.partsNBT = sanitizedParts;
        // Clamps timings: a required time of 0 becomes 1 ms, and an accumulated time of -50
        // becomes 0.
        entry.requiredOnlineMillis = Math.max(1L, entry.requiredOnlineMillis);
        entry.accumulatedOnlineMillis = Math.max(0L, entry.accumulatedOnlineMillis);
        return digestionState.addToStomach(entry);
    }

    /** 将胃里第 index 个物品取出并返回（不执行消化）。 */
    public DigestingEntry removeFromStomach(int index) {
        return digestionState.removeFromStomach(index);
    }

    /** 推进消化进度。 */
    public void tickDigestion(long deltaMs) {
        digestionState.tick(deltaMs);
    }

    // =========================================================================
    // 宫操作
    // =========================================================================

    /** 设置宫槽为指定 incubation 条目。 */
    public void setIncubatingSlot(IncubatingEntry entry) {
        incubationState.setSlot(entry);
    }

    /**
     * 推进孵化进度。
     */
    public void tickIncubation(long deltaMs) {
        incubationState.tick(deltaMs);
    }

    // =========================================================================
    // 背包管理
    // =========================================================================

    public void addAbsorbedPart(ChimerifyPart part) {
        // Stats are assigned to the whole tree before storing; a null part skips assignment but is
        // still passed to the loadout state.
        if (part != null) net.beldavel.chimerify.core.gameplay.chimera.ChimeraPartStatService.assignForPartTree(part);
        loadoutState.addAbsorbedPart(part);
    }

    public ChimerifyPart removeAbsorbedPart(int index) {
        return loadoutState.removeAbsorbedPart(index);
    }

    public void replaceStarterPlayerAbsorbedParts(String markerPrefix, List<ChimerifyPart> starterParts) {
        if (starterParts != null) {
            // Each non-null starter part gets stats before the loadout state replaces bag entries
            // matching markerPrefix.
            for (ChimerifyPart part : starterParts) {
                if (part != null) {
                    net.beldavel.chimerify.core.gameplay.chimera.ChimeraPartStatService.assignForPartTree(part);
                }
            }
        }
        loadoutState.replaceStarterPlayerAbsorbedParts(markerPrefix, starterParts);
    }

    /**
     * 设置当前激活形态，同时应用能力绑定。
     *
     * @param newParts    新形态的部位映射
     * @param newBindings 新形态的主动能力绑定
     */
    public void applyChimera(Map<String, ChimerifyPart> newParts, Map<Integer, String> newBindings) {
        // Order matters: stats are assigned, the loadout is set, bindings are replaced, the head
        // index goes to 0, and humanity is recalculated last from the new part count.
        if (newParts != null) net.beldavel.chimerify.core.gameplay.chimera.ChimeraPartStatService.assignForLoadout(newParts);
        loadoutState.applyChimera(newParts);
        abilityState.setAbilityBindings(newBindings);
        setSelectedHeadIndex(0);
        recalculateHumanity();
    }

    /**
     * 仅同步当前 active loadout，不改变 pending 队列状态。
     */
    public void applyActiveChimeraFromSync(Map<String, ChimerifyPart> syncedParts) {
        // The sync path skips stat assignment, leaves the bindings and head index alone, and
        // leaves pending state unchanged; only the active loadout and humanity change.
        loadoutState.applyChimera(syncedParts);
        recalculateHumanity();
    }

    public void setPendingChimera(Map<String, ChimerifyPart> newParts, Map<Integer, String> newBindings) {
        // Staged parts get stats now, but the active loadout and bindings stay as they are until
        // applyPendingChimera runs.
        if (newParts != null) net.beldavel.chimerify.core.gameplay.chimera.ChimeraPartStatService.assignForLoadout(newParts);
        loadoutState.setPendingChimera(newParts);
        abilityState.setPendingBindings(newBindings);
    }

    public void applyPendingChimera() {
        // Does nothing when no pending chimera exists. Otherwise both the pending parts and
        // bindings are taken and cleared, then applied through applyChimera, which assigns stats
        // again.
        if (!loadoutState.hasPendingChimera()) return;
        applyChimera(loadoutState.getAndClearPendingChimera(), abilityState.getAndClearPendingBindings());
    }

    /**
     * 根据当前激活部位数重算人性缩放。
     */
    public void recalculateHumanity() {
        // Humanity depends only on how many active entries exist; four filled slots produce
        // recalculate(4).
        humanityState.recalculate(loadoutState.getActiveChimera().size());
    }

    // =========================================================================
    // 其他操作
    // =========================================================================

    /** 获取最大胃容量（运行时，代理到 DigestionState）。 */
    public int getMaxStomachCapacity() {
        return digestionState.getMaxStomachCapacity();
    }

    /** 客户端/服务端同步：用服务端权威数据重置本地数据。 */
    public void applyInventorySync(List<DigestingEntry> newDigestingQueue,
                                   List<ChimerifyPart> newAbsorbedParts) {
        // Only the digestion queue and the bag are replaced; the active loadout is synced
        // separately through applyActiveChimeraFromSync.
        digestionState.applySync(newDigestingQueue);
        loadoutState.applySync(newAbsorbedParts);
    }

    public void setAbilityBindings(Map<Integer, String> bindings) {
        abilityState.setAbilityBindings(bindings);
    }

    public void setPendingRespawnStarterKit(boolean pendingRespawnStarterKit) {
        loadoutState.setPendingRespawnStarterKit(pendingRespawnStarterKit);
    }

    public void tickBiomeExposure(ResourceLocation currentBiome) {
        biomeState.tick(currentBiome);
    }

    // =========================================================================
    // 重置 & 序列化 — 委托到各子状态
    // =========================================================================

    /**
     * 清除所有形态相关字段，恢复常人基准状态。
     * 生物量由调用方在外部单独保留，本方法不操作 BiomassState。
     */
    public void reset() {
        // Each sub-state except biomass is cleared, which is what the death clone relies on when
        // it restores biomass afterwards.
        digestionState.reset();
        incubationState.reset();
        loadoutState.reset();
        abilityState.reset();
        setSelectedHeadIndex(0);
        humanityState.reset();
        biomeState.reset();
        fleshStorageState.reset();
        bodyState.reset();
    }

    public CompoundTag serializeNBT() {
        // Each sub-state is written under a fixed key name, and deserializeNBT reads those same
        // names, so renaming one stops older saves from loading that part.
        CompoundTag root = new CompoundTag();
        root.m_128365_("DigestionState", digestionState.serializeNBT());
        root.m_128365_("IncubationState", incubationState.serializeNBT());
        root.m_128365_("ChimeraLoadoutState", loadoutState.serializeNBT());
        root.m_128365_("AbilityState", abilityState.serializeNBT());
        root.m_128365_("HumanityState", humanityState.serializeNBT());
        root.m_128365_("BiomeExposureState", biomeState.serializeNBT());
        root.m_128365_("FleshStorageState", fleshStorageState.serializeNBT());
        root.m_128365_("BodyState", bodyState.serializeNBT());
        root.m_128365_("BiomassState", biomassState.serializeNBT());
        return root;
    }

    public void deserializeNBT(CompoundTag root) {
        // Each sub-state is read only when its key passes the m_128441_ check; a missing key
        // leaves that sub-state as it was before the call.
        if (root.m_128441_("DigestionState"))       digestionState.deserializeNBT(root.m_128469_("DigestionState"));
        if (root.m_128441_("IncubationState"))      incubationState.deserializeNBT(root.m_128469_("IncubationState"));
        if (root.m_128441_("ChimeraLoadoutState"))  loadoutState.deserializeNBT(root.m_128469_("ChimeraLoadoutState"));
        if (root.m_128441_("AbilityState"))         abilityState.deserializeNBT(root.m_128469_("AbilityState"));
        if (root.m_128441_("HumanityState"))        humanityState.deserializeNBT(root.m_128469_("HumanityState"));
        if (root.m_128441_("BiomeExposureState"))   biomeState.deserializeNBT(root.m_128469_("BiomeExposureState"));
        if (root.m_128441_("FleshStorageState"))    fleshStorageState.deserializeNBT(root.m_128469_("FleshStorageState"));
        if (root.m_128441_("BodyState"))            bodyState.deserializeNBT(root.m_128469_("BodyState"));
        if (root.m_128441_("BiomassState"))         biomassState.deserializeNBT(root.m_128469_("BiomassState"));
        // If any loaded part lacks stat contributions, stats are reassigned across the whole
        // active loadout and every absorbed tree, not just the parts found missing.
        if (hasMissingPartStats(loadoutState.getActiveChimera(), loadoutState.getAbsorbedParts())) {
            net.beldavel.chimerify.core.gameplay.chimera.ChimeraPartStatService.assignForLoadout(loadoutState.getActiveChimera());
            for (ChimerifyPart part : loadoutState.getAbsorbedParts()) {
                net.beldavel.chimerify.core.gameplay.chimera.ChimeraPartStatService.assignForPartTree(part);
            }
        }
    }

    private static boolean hasMissingPartStats(Map<String, ChimerifyPart> active, List<ChimerifyPart> absorbed) {
        // One identity map is shared across the active and absorbed scans, so a part reachable
        // from both is visited once.
        java.util.IdentityHashMap<ChimerifyPart, Boolean> visited = new java.util.IdentityHashMap<>();
        if (active != null) {
            for (ChimerifyPart root : active.values()) {
                if (hasMissingPartStatsRecursive(root, visited)) return true;
            }
        }
        if (absorbed != null) {
            for (ChimerifyPart part : absorbed) {
                if (hasMissingPartStatsRecursive(part, visited)) return true;
            }
        }
        return false;
    }

    private static boolean hasMissingPartStatsRecursive(ChimerifyPart part,
                                                        java.util.IdentityHashMap<ChimerifyPart, Boolean> visited) {
        // Identity-based tracking stops cycles and repeats: put returns a non-null value for a
        // part already seen, and that branch reports nothing missing.
        if (part == null || visited.put(part, Boolean.TRUE) != null) return false;
        // The first part without stat contributions ends the whole search with true.
        if (!part.hasPartStatContributions()) return true;
        if (part.children == null || part.children.isEmpty()) return false;
        for (ChimerifyPart child : part.children.values()) {
            if (hasMissingPartStatsRecursive(child, visited)) return true;
        }
        return false;
    }
}
