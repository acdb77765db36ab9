/*
 * Lets the player edit a draft of the active chimera loadout, the absorbed-parts bag and three
 * ability bindings, then request a mutation whose biomass cost is computed from the capability's
 * loadout and the draft. Setup seeds the drafts from the player capability and builds the apply
 * button, the binding rows and the bag search box. Each draw first lets EditorSyncService fill
 * empty drafts, then refreshes the mutation state and control labels before EditorRenderer paints.
 * EditorLayout, EditorDragController and EditorActions handle layout, drag input and draft edits,
 * and the last two share one EditorState with this screen. Mutation progress is predicted on the
 * client from the last incubation values seen in the capability and is rebased whenever those
 * values change. Drag input is blocked while a mutation runs or while its start awaits
 * confirmation.
 */
package net.beldavel.chimerify.core.client.screen.editor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.beldavel.chimerify.api.ability.AbilityDefinition;
import net.beldavel.chimerify.core.ability.registry.AbilityRegistry;
import net.beldavel.chimerify.core.client.input.Keybindings;
import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.beldavel.chimerify.core.data.IncubatingEntry;
import net.beldavel.chimerify.core.gameplay.biomass.BiomassCosts;
import net.beldavel.chimerify.core.gameplay.chimera.MutationChangeSet;
import net.beldavel.chimerify.core.gameplay.chimera.MutationDiffCalculator;
import net.beldavel.chimerify.core.localization.ChimerifyLang;
import net.beldavel.chimerify.core.player.capability.ChimerifyData;
import net.beldavel.chimerify.core.player.capability.ChimerifyProvider;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

import org.lwjgl.glfw.GLFW;

/**
 * Owns the widgets, the pending-start flag and the incubation tracking values; everything the user
 * edits lives in the shared EditorState.
 */
public class EditorScreen extends Screen {

    public static final int PANEL_WIDTH = 460;
    public static final int PANEL_HEIGHT = 250;
    public static final int INFO_PANEL_WIDTH = 130;

    public static final int COLOR_ACTIVE = 0xFF44CC66;
    public static final int COLOR_SLOT_BG = 0xFF2A2A3E;
    public static final int COLOR_BORDER = 0xFF3A3A5C;
    public static final int COLOR_BG = 0xC0101020;
    private static final int COLOR_TEXT_NEUTRAL = 0xFFD7DBEE;
    private static final int COLOR_TEXT_POSITIVE = 0xFF74D98B;
    private static final int COLOR_TEXT_ERROR = 0xFFFF6666;
    private static final int COLOR_TEXT_DISABLED = 0xFF7E859E;
    private static final int COLOR_PROGRESS_BG = 0xFF2E3348;
    private static final int COLOR_PROGRESS_FILL = 0xFF6A9DFF;

    /**
     * How long after sending a mutation request the screen keeps showing a started mutation at 0%
     * while the capability still reports no incubation; after that the pending start is dropped.
     */
    private static final long MUTATION_START_ACK_TIMEOUT_MS = 4000L;

    public static final int BAG_ROW_HEIGHT = 20;
    public static final int BAG_SEARCH_HEIGHT = 16;
    public static final int BAG_SEARCH_TOP_PADDING = 4;
    /**
     * Rows start 24 px below the list top: 4 px of padding, the 16 px search box and a 4 px gap.
     */
    public static final int BAG_ROWS_TOP_OFFSET = BAG_SEARCH_TOP_PADDING + BAG_SEARCH_HEIGHT + 4;
    public static final float DRAG_START_DISTANCE_SQ = 9.0f;

    private final EditorLayout layout = new EditorLayout(PANEL_WIDTH, PANEL_HEIGHT, INFO_PANEL_WIDTH);
    private final EditorState state = new EditorState();
    private final EditorSyncService syncService = new EditorSyncService();

    /**
     * Declared after state and syncService because field initializers run in textual order and
     * these constructors receive those instances.
     */
    private final EditorActions actions = new EditorActions(state, syncService);
    private final EditorRenderer renderer = new EditorRenderer(layout);
    private final EditorDragController dragController = new EditorDragController(state, actions);

    /**
     * Slot 0 is the first ability key, as in UseAbilityC2SPacket and KeyInputEventHandler.
     */
    private static final KeyMapping[] ABILITY_KEYS = {
            Keybindings.KEY_ABILITY_1, Keybindings.KEY_ABILITY_2, Keybindings.KEY_ABILITY_3
    };

    /**
     * Created during setup and null before it, which the update methods check.
     */
    private EditBox bagSearchBox;
    private Button applyMutationButton;
    private final Button[] abilityBindingButtons = new Button[ABILITY_KEYS.length];

    /**
     * Rectangle of the apply button; the biomass row and the divider are placed relative to it,
     * and the progress bar covers the same area.
     */
    private int mutationControlX;
    private int mutationControlY;
    private int mutationControlW;
    private int mutationControlH;

    // Set after sending a mutation request, until the server reports an incubation or the timeout passes
    private boolean awaitingMutationStartSync = false;
    /**
     * Wall-clock time of the last mutation request, compared against
     * MUTATION_START_ACK_TIMEOUT_MS.
     */
    private long mutationStartSentAtMs = 0L;

    /**
     * Base of the client-side progress prediction: the last incubation key, the required and
     * accumulated times seen from the server, and the local time of that observation. The -1
     * sentinel never equals the clamped server value, so the first incubation seen always triggers
     * a rebase.
     */
    private String trackedIncubationKey = "";
    private long trackedServerAccumulatedMs = -1L;
    private long trackedClientBaseAccumulatedMs = 0L;
    private long trackedClientBaseAtMs = 0L;
    private long trackedRequiredMs = 1L;

    public EditorState getState() {
        return state;
    }

    public EditorScreen() {
        super(ChimerifyLang.tr("editor.screen.title"));
    }

    /**
     * Recalculates the layout, resets the draft, view and mutation tracking state, seeds the
     * active and binding drafts from the capability, and adds the widgets. Because state is a
     * final field, these clears are what stop an earlier draft from surviving a second setup of
     * the same screen.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();

        layout.recalculate(this.f_96543_, this.f_96544_);

        // Copied into state, which the drag controller and actions receive instead of the layout.
        state.previewX = layout.getPreviewX();
        state.previewY = layout.getPreviewY();
        state.previewW = layout.getPreviewW();
        state.previewH = layout.getPreviewH();

        state.listX = layout.getListX();
        state.listY = layout.getListY();
        state.listW = layout.getListW();
        state.listH = layout.getListH();

        state.previewYaw = 0f;
        state.previewPitch = 20f;
        state.previewZoom = 1f;

        state.selectedPreviewYaw = -24f;
        state.selectedPreviewPitch = 12f;

        state.activeDraft.clear();
        state.bindingsDraft.clear();
        state.bagDraft.clear();

        // Clearing both flags lets hydrateDraftIfNeeded refill the body and bindings on later
        // draws.
        state.layoutClearedByReset = false;
        state.bodySlotClearedManually = false;

        state.isMutating = false;
        state.mutationProgress = 0f;
        state.mutationTicks = 0;

        awaitingMutationStartSync = false;
        mutationStartSentAtMs = 0L;

        // Matches the values syncMutationStateFromCapability writes when no incubation exists.
        trackedIncubationKey = "";
        trackedServerAccumulatedMs = -1L;
        trackedClientBaseAccumulatedMs = 0L;
        trackedClientBaseAtMs = 0L;
        trackedRequiredMs = 1L;

        // Without a local player the drafts stay empty here; hydrateDraftIfNeeded fills them once
        // a player and capability are present.
        Player player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            syncService.requestInventorySync();

            // Entries with a null key or value are skipped, and each kept part enters the draft as
            // fromNBT of its own toNBT output instead of as the capability's object.
            player.getCapability(ChimerifyProvider.CHIMERA_DATA).ifPresent(data -> {
                if (!data.getActiveChimera().isEmpty()) {
                    for (Map.Entry<String, ChimerifyPart> entry : data.getActiveChimera().entrySet()) {
                        if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                            continue;
                        }
                        ChimerifyPart clone = ChimerifyPart.fromNBT(entry.getValue().toNBT());
                        state.activeDraft.put(entry.getKey(), clone);
                    }

                    // The root pose is reset after every part is in, so the preview starts from
                    // its default pose.
                    ChimerifyPart root = state.getRootBody();
                    if (root != null) {
                        root.resetPoseRecursive();
                    }
                }

                // Bindings are copied even when the active chimera is empty.
                state.bindingsDraft.putAll(data.getAbilityBindings());
            });
        }

        state.selectedPreviewPart = null;

        int infoX = layout.getInfoX();
        int infoW = layout.getInfoW();
        int infoY = layout.getInfoY();
        int infoH = layout.getInfoH();

        // The button is at least 90 px wide and centred. With infoW 130 it is 114 px wide and
        // starts 8 px in, and its bottom sits 8 px above the panel's bottom.
        int buttonW = Math.max(90, infoW - 16);
        int buttonX = infoX + (infoW - buttonW) / 2;
        int buttonH = 20;
        int applyY = infoY + infoH - buttonH - 8;

        this.mutationControlX = buttonX;
        this.mutationControlY = applyY;
        this.mutationControlW = buttonW;
        this.mutationControlH = buttonH;

        // Starts with a cost of 0; updateMutationControlState rewrites the label with the real
        // cost and colour before the widgets are drawn.
        this.applyMutationButton = Button.m_253074_(
                        ChimerifyLang.tr("editor.button.start_mutation", 0),
                        b -> startMutation()
                )
                .m_252987_(buttonX, applyY, buttonW, buttonH)
                .m_253136_();

        this.m_142416_(this.applyMutationButton);

        // One 12 px row per ability key at the top of the info panel, as wide as the mutation
        // button. At 427x240 the rows run from y 25 to 63, over the upper part of the selected
        // part's view; the bindings travel with the next mutation.
        for (int slot = 0; slot < ABILITY_KEYS.length; slot++) {
            // Copied into a final local so each lambda keeps its own slot.
            final int bindingSlot = slot;
            this.abilityBindingButtons[slot] = Button.m_253074_(getBindingLabel(slot), b -> cycleBinding(bindingSlot))
                    .m_252987_(buttonX, infoY + 2 + slot * 13, buttonW, 12)
                    .m_253136_();
            this.m_142416_(this.abilityBindingButtons[slot]);
        }

        // Inset 4 px from the list's left edge and at least 48 px wide; a list 100 px wide gives a
        // 92 px box.
        int bagSearchX = state.listX + 4;
        int bagSearchY = state.listY + BAG_SEARCH_TOP_PADDING;
        int bagSearchW = Math.max(48, state.listW - 8);
        bagSearchBox = new EditBox(
                this.f_96547_,
                bagSearchX,
                bagSearchY,
                bagSearchW,
                BAG_SEARCH_HEIGHT,
                ChimerifyLang.tr("editor.search.mobs")
        );
        bagSearchBox.m_94199_(64);
        bagSearchBox.m_257771_(ChimerifyLang.tr("editor.search.mob_hint"));
        // Restores the query kept in state, showing null as empty.
        bagSearchBox.m_94144_(state.bagSearchQuery != null ? state.bagSearchQuery : "");
        // Each edit stores the text, with null stored as empty, and resets the bag scroll to 0 so
        // the filtered list shows from its first row.
        bagSearchBox.m_94151_(value -> {
            state.bagSearchQuery = value != null ? value : "";
            state.bagScroll = 0;
        });
        this.m_142416_(bagSearchBox);
    }

    /**
     * Fills empty drafts and refreshes the mutation state and control labels before any drawing.
     * It then paints the main view, the widgets, the overlay and the info items in that order,
     * with later items drawing over earlier ones. The progress bar comes last so it covers the
     * apply button's area.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        syncService.hydrateDraftIfNeeded(state);
        syncMutationStateFromCapability();
        updateMutationControlState();
        updateBindingControlState();

        renderer.renderMain(this, graphics, mouseX, mouseY, partialTick, this.f_96547_, this.f_96539_, this.f_96543_, this.f_96544_, state);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        renderer.renderOverlay(this, state, graphics, mouseX, mouseY, this.f_96547_);

        renderBiomassInfo(graphics);
        renderMutationDivider(graphics);
        renderMutationProgressBar(graphics);
    }

    /**
     * Refreshes the mutation state outside the drawing path as well, keeping current the
     * isMutating flag that gates the input handlers.
     */
    @Override
    public void m_86600_() {
        super.m_86600_();
        syncMutationStateFromCapability();
    }

    /**
     * Returns early until setup has created the button.
     */
    private void updateMutationControlState() {
        if (applyMutationButton == null) return;

        int cost = getCurrentCost();
        boolean hasChanges = hasAnyMutationChanges();
        boolean enough = hasEnoughBiomass(cost);
        // Starting requires that no mutation is running and that every check in
        // canApplyMutationLocally passes.
        boolean canStart = !state.isMutating && canApplyMutationLocally();

        applyMutationButton.f_93624_ = !state.isMutating;
        applyMutationButton.f_93623_ = canStart;

        // No changes gives dark gray even when biomass is short; otherwise short biomass gives
        // red, a startable mutation gives green, and anything else gives gray, for example an
        // existing incubation or a pending start. With changes, a cost of 12 and 8 biomass, the
        // label is red.
        ChatFormatting textColor;
        if (!hasChanges) {
            textColor = ChatFormatting.DARK_GRAY;
        } else if (!enough) {
            textColor = ChatFormatting.RED;
        } else if (canStart) {
            textColor = ChatFormatting.GREEN;
        } else {
            textColor = ChatFormatting.GRAY;
        }

        applyMutationButton.m_93666_(ChimerifyLang.tr("editor.button.start_mutation", cost).m_130940_(textColor));
    }

    private void updateBindingControlState() {
        // Relabelled every frame, so the rows also follow a draft refilled from the capability.
        for (int slot = 0; slot < abilityBindingButtons.length; slot++) {
            // Skips slots whose button has not been created yet.
            if (abilityBindingButtons[slot] == null) continue;
            abilityBindingButtons[slot].f_93623_ = !state.isMutating;
            abilityBindingButtons[slot].m_93666_(getBindingLabel(slot));
        }
    }

    /**
     * For example "Ability 1: blaze_fireball", or "Ability 2: None" for an empty slot.
     */
    private Component getBindingLabel(int slot) {
        String abilityId = state.bindingsDraft.get(slot);
        return ChimerifyLang.tr(
                "editor.binding.slot",
                Component.m_237115_(ABILITY_KEYS[slot].m_90860_()),
                abilityId != null ? abilityId : ChimerifyLang.tr("editor.binding.none")
        );
    }

    /**
     * Moves the slot to the next registered ability id in sorted order, and from the last one (or
     * with none registered) to no binding. An empty slot or an id no longer registered moves to
     * the first id.
     */
    private void cycleBinding(int slot) {
        List<String> abilityIds = new ArrayList<>();
        for (AbilityDefinition definition : AbilityRegistry.all()) {
            abilityIds.add(definition.abilityId());
        }
        // Sorting keeps the cycle order independent of the registry's iteration order.
        Collections.sort(abilityIds);

        // With ids [a, b, c]: b gives index 1 and moves to c, while c gives 3 and clears the slot.
        // An empty slot or an unknown id gives -1, so next is 0 and the slot gets a. With no ids,
        // 0 is not below 0 and the slot is cleared.
        int next = abilityIds.indexOf(state.bindingsDraft.get(slot)) + 1;
        if (next < abilityIds.size()) {
            state.bindingsDraft.put(slot, abilityIds.get(next));
        } else {
            state.bindingsDraft.remove(slot);
        }
    }

    /**
     * Draws the label 24 px above the apply button and right-aligns the value to 10 px inside the
     * panel's right edge by subtracting the text width from that edge.
     */
    private void renderBiomassInfo(GuiGraphics graphics) {
        int x = layout.getInfoX() + 8;
        int y = mutationControlY - 24;
        int valueX = layout.getInfoX() + layout.getInfoW() - 10;

        int currentBiomass = getCurrentBiomass();
        int cost = getCurrentCost();
        // 8 biomass against a cost of 12 shows red, and 12 against 12 shows green.
        boolean enough = currentBiomass >= cost;

        int biomassColor = enough ? COLOR_TEXT_POSITIVE : COLOR_TEXT_ERROR;

        graphics.m_280430_(this.f_96547_, ChimerifyLang.tr("editor.biomass"), x, y, COLOR_TEXT_NEUTRAL);
        graphics.m_280488_(
                this.f_96547_,
                Integer.toString(currentBiomass),
                valueX - this.f_96547_.m_92895_(Integer.toString(currentBiomass)),
                y,
                biomassColor
        );
    }

    private void renderMutationDivider(GuiGraphics graphics) {
        int left = layout.getInfoX() + 8;
        int right = layout.getInfoX() + layout.getInfoW() - 8;
        int y = mutationControlY - 10;

        graphics.m_280509_(left, y, right, y + 1, 0xFF4C516A);
    }

    private void renderMutationProgressBar(GuiGraphics graphics) {
        // Drawn only while mutating, over the apply button's rectangle, with a 1 px border outside
        // it.
        if (!state.isMutating) return;

        int x = mutationControlX;
        int y = mutationControlY;
        int w = mutationControlW;
        int h = mutationControlH;

        graphics.m_280509_(x - 1, y - 1, x + w + 1, y + h + 1, COLOR_BORDER);
        graphics.m_280509_(x, y, x + w, y + h, COLOR_PROGRESS_BG);

        // The fill width is clamped to [0, w]; with w 114 and progress 0.5 it is 57 px, and the
        // text reads 50%.
        int fillWidth = Math.max(0, Math.min(w, Math.round(w * state.mutationProgress)));
        if (fillWidth > 0) {
            graphics.m_280509_(x, y, x + fillWidth, y + h, COLOR_PROGRESS_FILL);
        }

        int pct = Math.max(0, Math.min(100, Math.round(state.mutationProgress * 100f)));
        String text = pct + "%";
        graphics.m_280137_(this.f_96547_, text, x + (w / 2), y + 6, 0xFFFFFFFF);
    }

    private void startMutation() {
        // Ignores repeat requests while a mutation runs or a start is pending, and rechecks
        // changes and biomass before sending.
        if (state.isMutating || awaitingMutationStartSync) return;

        int cost = getCurrentCost();
        if (!hasAnyMutationChanges() || !hasEnoughBiomass(cost)) {
            return;
        }

        // The pending flag and the optimistic mutating state are set before sending, so
        // canApplyMutationLocally turns false at once and syncMutationStateFromCapability keeps
        // showing 0% until an incubation appears or the timeout passes.
        awaitingMutationStartSync = true;
        mutationStartSentAtMs = System.currentTimeMillis();

        state.isMutating = true;
        state.mutationProgress = 0f;
        state.mutationTicks = 0;

        actions.applyMutation(this, null);
    }

    /**
     * Returns what getActiveChimera gives, or an empty map when there is no player or capability;
     * callers only read it.
     */
    private Map<String, ChimerifyPart> getOldLoadout() {
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null) return Collections.emptyMap();

        ChimerifyData data = player.getCapability(ChimerifyProvider.CHIMERA_DATA).orElse(null);
        if (data == null) return Collections.emptyMap();

        return data.getActiveChimera();
    }

    /**
     * Recomputed on every call from the capability loadout and the draft, so the cost follows each
     * edit; it runs several times per draw.
     */
    private int getCurrentCost() {
        return BiomassCosts.calculateMutationCostFromLoadouts(getOldLoadout(), state.activeDraft);
    }

    private int getCurrentBiomass() {
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null) return 0;

        // The one-element array lets the lambda write the result; 0 remains when there is no
        // capability.
        final int[] biomass = {0};
        player.getCapability(ChimerifyProvider.CHIMERA_DATA).ifPresent(data -> biomass[0] = data.getBiomass());
        return biomass[0];
    }

    private boolean hasEnoughBiomass(int cost) {
        return getCurrentBiomass() >= cost;
    }

    /**
     * Uses only client-side data: changes exist, biomass covers the cost, the capability has no
     * incubation, and no start is pending.
     */
    public boolean canApplyMutationLocally() {
        int currentCost = getCurrentCost();
        return hasAnyMutationChanges()
                && hasEnoughBiomass(currentCost)
                && getActiveIncubation() == null
                && !awaitingMutationStartSync;
    }

    private boolean hasAnyMutationChanges() {
        MutationChangeSet diff = MutationDiffCalculator.calculateDiff(getOldLoadout(), state.activeDraft);
        // A null diff counts as no changes.
        return diff != null && !diff.isEmpty();
    }

    /**
     * Handles three cases. With no incubation and a request sent within the timeout, it shows a
     * started mutation at 0%. With no incubation otherwise, it clears the pending flag and the
     * mutating state. With an incubation, it predicts progress from the last server values plus
     * the local time elapsed since then.
     */
    private void syncMutationStateFromCapability() {
        long nowMs = System.currentTimeMillis();
        IncubatingEntry inc = getActiveIncubation();

        if (inc == null) {
            trackedIncubationKey = "";
            trackedServerAccumulatedMs = -1L;
            trackedClientBaseAccumulatedMs = 0L;
            trackedClientBaseAtMs = 0L;
            trackedRequiredMs = 1L;

            // Keep showing the mutation as started while the server has not confirmed it yet
            if (awaitingMutationStartSync && (nowMs - mutationStartSentAtMs) <= MUTATION_START_ACK_TIMEOUT_MS) {
                state.isMutating = true;
                state.mutationProgress = 0f;
                state.mutationTicks = 0;
                return;
            }

            awaitingMutationStartSync = false;
            state.isMutating = false;
            state.mutationProgress = 0f;
            state.mutationTicks = 0;
            return;
        }

        // An incubation seen in the capability confirms the start.
        awaitingMutationStartSync = false;

        // The required time is at least 1 ms so the division below never divides by zero, and the
        // server's accumulated time is clamped to [0, required].
        long requiredMs = Math.max(1L, inc.requiredOnlineMillis);
        long serverAccumMs = Math.max(0L, Math.min(requiredMs, inc.accumulatedOnlineMillis));

        String key = buildIncubationKey(inc);

        // Rebase the client-side prediction whenever the server reports new values
        if (!key.equals(trackedIncubationKey)
                || requiredMs != trackedRequiredMs
                || serverAccumMs != trackedServerAccumulatedMs) {
            trackedIncubationKey = key;
            trackedRequiredMs = requiredMs;
            trackedServerAccumulatedMs = serverAccumMs;
            trackedClientBaseAccumulatedMs = serverAccumMs;
            trackedClientBaseAtMs = nowMs;
        }

        // Example: the server reports 30000 of 60000 ms. 2000 ms after the rebase the prediction
        // is 32000, giving progress 0.533, a duration of 1200 ticks and 640 ticks elapsed at 50 ms
        // per tick. The prediction stops at the required time, and any new server value rebases
        // it, even a lower one.
        long elapsedMs = Math.max(0L, nowMs - trackedClientBaseAtMs);
        long predictedAccumMs = Math.min(trackedRequiredMs, trackedClientBaseAccumulatedMs + elapsedMs);

        float progress = Mth.m_14036_((float) predictedAccumMs / (float) trackedRequiredMs, 0f, 1f);

        state.isMutating = true;
        state.mutationProgress = progress;
        // Both tick values are clamped to the int range before the cast, and the duration is at
        // least 1.
        state.mutationDuration = Math.max(1, (int) Math.min(Integer.MAX_VALUE, trackedRequiredMs / 50L));
        state.mutationTicks = Math.max(0, (int) Math.min(Integer.MAX_VALUE, predictedAccumMs / 50L));
    }

    /**
     * Identifies an incubation by target part name ("mutation" when null), the three anchor
     * coordinates (zeros when absent) and the required time, for example arm|10:64:-3|60000; a
     * change in any of these rebases the prediction.
     */
    private String buildIncubationKey(IncubatingEntry inc) {
        if (inc == null) return "";
        String partName = inc.targetPartName != null ? inc.targetPartName : "mutation";
        int ax = inc.anchorPos != null ? inc.anchorPos.m_123341_() : 0;
        int ay = inc.anchorPos != null ? inc.anchorPos.m_123342_() : 0;
        int az = inc.anchorPos != null ? inc.anchorPos.m_123343_() : 0;
        return partName + "|" + ax + ":" + ay + ":" + az + "|" + Math.max(1L, inc.requiredOnlineMillis);
    }

    /**
     * Null without a local player, without the capability, or when its incubating slot is empty.
     */
    private IncubatingEntry getActiveIncubation() {
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null) return null;

        final IncubatingEntry[] holder = {null};
        player.getCapability(ChimerifyProvider.CHIMERA_DATA).ifPresent(data -> holder[0] = data.getIncubatingSlot());
        return holder[0];
    }

    /**
     * While mutating, clicks skip the drag controller and go only to the base screen and its
     * widgets; otherwise the controller gets first claim, and a true return from it ends handling.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (state.isMutating) {
            return super.m_6375_(mouseX, mouseY, button);
        }

        if (dragController.mouseClicked(this, mouseX, mouseY, button)) {
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Same gating as for clicks, applied to releases.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (state.isMutating) {
            return super.m_6348_(mouseX, mouseY, button);
        }

        if (dragController.mouseReleased(this, mouseX, mouseY, button)) {
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * Same gating, applied to drags.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (state.isMutating) {
            return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
        }

        if (dragController.mouseDragged(this, mouseX, mouseY, button, dragX, dragY)) {
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Same gating, applied to scrolls.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (state.isMutating) {
            return super.m_6050_(mouseX, mouseY, delta);
        }

        if (dragController.mouseScrolled(this, mouseX, mouseY, delta)) {
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * Delete removes the selected draft slot or bag part, unless the search box has focus and
     * keeps the key.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // A missing search box counts as unfocused. The key is consumed after deleteSelected
        // whatever it removed, so Delete never reaches the base screen from here.
        if (keyCode == GLFW.GLFW_KEY_DELETE && (bagSearchBox == null || !bagSearchBox.m_93696_())) {
            actions.deleteSelected();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
