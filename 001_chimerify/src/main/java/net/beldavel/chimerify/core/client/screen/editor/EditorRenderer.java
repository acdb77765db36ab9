/*
 * Draws the chimera editor's main screen and its overlay from one shared EditorState, and writes
 * per-frame hover and hit data back into that state. renderMain runs the steps in a fixed order:
 * bag list, edit-area frame, body slot, 3D preview, then right panel. The bag step rebuilds
 * hoveredBagIndex, and the preview step rebuilds renderedSockets, renderedPartHits,
 * hoveredSocketIndex, hoveredDetachRef and hoveredPreviewPart. The right panel runs last so that
 * resolveRightPanelPart reads hover values from the current frame. renderOverlay runs separately
 * and reads hoveredSocketIndex as renderMain left it, so it depends on renderMain having run
 * first. Stat lines come from ChimeraPartStatService totals, computed on NBT copies wherever stats
 * are reassigned.
 */
package net.beldavel.chimerify.core.client.screen.editor;

import com.mojang.blaze3d.systems.RenderSystem;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.beldavel.chimerify.core.client.render.MaskedEntityPartRenderer;
import net.beldavel.chimerify.core.client.render.PartTreeRenderer;
import net.beldavel.chimerify.core.client.render.SocketMarkerRenderer;
import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.beldavel.chimerify.core.gameplay.biomass.BiomassCosts;
import net.beldavel.chimerify.core.gameplay.chimera.ChimeraPartStatService;
import net.beldavel.chimerify.core.localization.ChimerifyLang;
import net.beldavel.chimerify.core.player.capability.ChimerifyData;
import net.beldavel.chimerify.core.player.capability.ChimerifyProvider;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/**
 * Holds no per-frame state of its own beyond the layout. Everything that changes between frames is
 * read from or written to the EditorState passed into each call.
 */
final class EditorRenderer {
    /**
     * Right-panel geometry: the part preview box runs from y+8 to y+96, the stat lines start 8 px
     * below that at y+104, and the bottom 56 px of the panel are kept free.
     */
    private static final int RIGHT_PREVIEW_PAD = 8;
    private static final int RIGHT_PREVIEW_TOP = 8;
    private static final int RIGHT_PREVIEW_HEIGHT = 88;
    private static final int RIGHT_SECTION_GAP = 8;
    private static final int RIGHT_DETAILS_BOTTOM_RESERVE = 56;
    private static final int RIGHT_DETAILS_LINE_HEIGHT = 10;
    /**
     * Shared by colorBySign and colorByDelta, so a rise or positive value is green, a fall or
     * negative value is red, and no change or zero is grey-blue.
     */
    private static final int PARAM_COLOR_POSITIVE = 0xFF74D98B;
    private static final int PARAM_COLOR_NEGATIVE = 0xFFFF6666;
    private static final int PARAM_COLOR_NEUTRAL = 0xFF9EA7C7;
    private static final int SELECTED_MODEL_PANEL_PAD = 6;
    private static final int SELECTED_MODEL_TOP_OFFSET = 8;
    private static final int SELECTED_MODEL_BOTTOM_OFFSET = 112;
    /**
     * Multiplies the fitted scale by 1.08 in computeSelectedPanelTransform, so the model can grow
     * into part of the 16 px margin that the fit box leaves.
     */
    private static final float SELECTED_PANEL_SCALE_MULT = 1.08f;
    /**
     * Sets the socket hover radius when nothing is dragged (18 + 3 = 21) and the half-size of the
     * socket target frame (18 + 6 = 24).
     */
    private static final int SOCKET_MARKER_HALF = 18;
    /**
     * The hover radius while a part is being dragged, replacing the 21 px used otherwise, so the
     * drop target is a little more forgiving.
     */
    private static final float ATTACH_DROP_RADIUS = 22f;
    private final EditorLayout layout;

    EditorRenderer(EditorLayout layout) {
        this.layout = layout;
    }

    /**
     * Draws every section of the screen in one pass. drawPreview3D must come before
     * drawRightPanel, because the right panel resolves its focus part from hoveredPreviewPart,
     * which drawPreview3D has just set.
     */
    void renderMain(EditorScreen screen, GuiGraphics g, int mouseX, int mouseY, float partialTick,
                    Font font, Component title, int screenWidth, int screenHeight, EditorState state) {
        screen.m_280273_(g);

        int panelX = layout.getPanelX();
        int panelY = layout.getPanelY();
        int panelW = layout.getPanelWidth();
        int panelH = layout.getPanelHeight();
        // The outer call spans two pixels past the panel on every side and is made before the
        // inner call on the panel's exact bounds.
        g.m_280509_(panelX - 2, panelY - 2, panelX + panelW + 2, panelY + panelH + 2, 0xFF3A3A5C);
        g.m_280509_(panelX, panelY, panelX + panelW, panelY + panelH, 0xC0101020);
        g.m_280653_(font, title, screenWidth / 2, panelY + 8, 0xFFFFD700);

        // drawBag resets and then sets hoveredBagIndex, which resolveRightPanelPart and the later
        // preview steps read in this same frame.
        drawBag(screen, state, g, mouseX, mouseY, font);
        drawEditArea(screen, state, g, font);
        drawBodySlots(screen, state, g, mouseX, mouseY, font);
        drawPreview3D(screen, state, g, mouseX, mouseY, font);
        drawRightPanel(state, g, font);
    }

    /**
     * Only the drag ghost is drawn here. It is colored by hoveredSocketIndex, which drawPreview3D
     * computed during renderMain.
     */
    void renderOverlay(EditorScreen screen, EditorState state, GuiGraphics g, int mouseX, int mouseY, Font font) {
        drawDraggingPreview(screen, state, g, mouseX, mouseY, font);
    }

    /**
     * Lists bag entries grouped into display rows, applies scrolling, shows a cost for each part
     * row, and records which bag index is under the mouse.
     */
    private void drawBag(EditorScreen screen, EditorState state, GuiGraphics g,
                         int mouseX, int mouseY, Font font) {
        int x = state.listX;
        int y = state.listY;
        int w = state.listW;
        int h = state.listH;
        List<BagDisplayRow> displayRows = EditorState.buildBagDisplayRows(state);
        // Cleared on every frame so that a hover never outlives the row it came from. Only part
        // rows that are both visible and under the mouse set it again below.
        state.hoveredBagIndex = -1;
        // The bag may have shrunk since the selection was made, for example after a part was
        // removed, so an index at or past its size is dropped.
        if (state.selectedBagIndex >= state.bagDraft.size()) {
            state.selectedBagIndex = -1;
        }

        g.m_280430_(font, ChimerifyLang.tr("editor.bag.title"), x, y - 12, 0xFFFFFF);
        g.m_280509_(x - 2, y - 2, x + w + 2, y + h + 2, 0xFF3A3A5C);
        g.m_280509_(x, y, x + w, y + h, 0xFF2A2A3E);

        int rowX1 = x + 4;
        int rowX2 = x + w - 4;
        int rowsAreaY = y + 24;
        // Rows are 20 px tall and start 24 px below the list top, with 4 px kept at the bottom.
        // For example, h = 200 gives (200 - 28) / 20 = 8 visible rows. There is always at least
        // one row, even for tiny heights.
        int visibleRows = Math.max(1, (h - 24 - 4) / 20);
        // With 12 display rows and 8 visible rows, maxScroll is 4. When everything fits, maxScroll
        // is 0, which pins the scroll to the top.
        int maxScroll = Math.max(0, displayRows.size() - visibleRows);
        // Bounded before the empty check, so a stale scroll value is corrected even on frames
        // where no rows are drawn.
        state.bagScroll = Mth.m_14045_(state.bagScroll, 0, maxScroll);

        // An empty list shows a centered placeholder and draws no rows. hoveredBagIndex then stays
        // at -1 for this frame.
        if (displayRows.isEmpty()) {
            g.m_280653_(font, ChimerifyLang.tr("editor.bag.no_matches"), x + w / 2, y + h / 2 - 4, 0xFF9EA7C7);
            return;
        }

        for (int i = 0; i < visibleRows; i++) {
            int rowIndex = i + state.bagScroll;
            // When fewer rows remain than fit on screen, for example at the end of the list, the
            // loop stops early.
            if (rowIndex >= displayRows.size()) {
                break;
            }

            BagDisplayRow row = displayRows.get(rowIndex);
            int rowY = rowsAreaY + i * 20;
            // Each row's drawn area is 17 px tall, leaving a 3 px gap before the next row's 20 px
            // step.
            int rowBottom = rowY + 20 - 3;
            boolean hovered = mouseX >= rowX1 && mouseX <= rowX2
                    && mouseY >= rowY && mouseY <= rowBottom;
            // Only part-group rows can appear selected, matched by whether the group contains
            // selectedBagIndex. A group of several identical parts therefore highlights when any
            // one of them is the selected index.
            boolean selected = row.type == BagRowType.PART_GROUP
                    && row.containsBagIndex(state.selectedBagIndex);
            boolean entityHeader = row.type == BagRowType.ENTITY_HEADER;

            int bgColor;
            // Background priority is header, then selected, then hovered, then plain, so a
            // selected row keeps its color while the mouse is over it.
            if (entityHeader) {
                bgColor = 0xFF2F3145;
            } else if (selected) {
                bgColor = 0xFF4E5C86;
            } else if (hovered) {
                bgColor = 0xFF424B6A;
            } else {
                bgColor = 0xFF343A54;
            }
            g.m_280509_(rowX1, rowY, rowX2, rowBottom, bgColor);

            // Entity headers show only their trimmed path and skip the hover and cost logic, so
            // hovering a header never sets hoveredBagIndex.
            if (row.type == BagRowType.ENTITY_HEADER) {
                g.m_280488_(font, trimToWidth(font, row.entityPath, rowX2 - rowX1 - 10), rowX1 + 5, rowY + 5, 0xFF9EA7C7);
                continue;
            }

            // The group's representative index stands for the whole group, so the right panel
            // shows that one bag entry when the group is hovered.
            if (hovered) {
                state.hoveredBagIndex = row.representativeIndex();
            }

            // Rows that carry no part of their own fall back to the bag entry at the
            // representative index. The bounds check keeps a stale index from throwing.
            ChimerifyPart priceSource = row.part;
            if (priceSource == null) {
                int bagIndex = row.representativeIndex();
                if (bagIndex >= 0 && bagIndex < state.bagDraft.size()) {
                    priceSource = state.bagDraft.get(bagIndex);
                }
            }

            // Without a price source the cost text stays empty, and no width is reserved for it in
            // the label below.
            String costText = "";
            if (priceSource != null) {
                int partCost = calculatePartCost(priceSource);
                costText = Integer.toString(partCost);
            }

            int costWidth = costText.isEmpty() ? 0 : font.m_92895_(costText);
            // Room for the label is the row width minus 10 px of padding, minus the cost width
            // plus a 6 px gap. For example, a 180 px row with a 12 px cost leaves 180 - 10 - 18 =
            // 152 px. The label never gets less than 8 px.
            int labelMaxWidth = Math.max(8, (rowX2 - rowX1) - 10 - (costWidth > 0 ? costWidth + 6 : 0));
            // Groups of more than one part use the counted format with the label and the count. A
            // single part shows its bare label.
            String label = row.count > 1
                    ? ChimerifyLang.tr("generic.counted", row.partLabel, row.count).getString()
                    : row.partLabel;
            g.m_280488_(font, trimToWidth(font, label, labelMaxWidth), rowX1 + 6, rowY + 5, 0xFFE8EBFF);
            if (!costText.isEmpty()) {
                // The cost is right-aligned 4 px from the row's right edge, and selected rows use
                // a lighter green.
                int costColor = selected ? 0xFFB7FFD0 : 0xFF74D98B;
                g.m_280488_(font, costText, rowX2 - costWidth - 4, rowY + 5, costColor);
            }
        }
    }

    /**
     * Draws only the frame and title of the preview rectangle. The model, sockets and outlines are
     * drawn into the same rectangle later by drawPreview3D.
     */
    private void drawEditArea(EditorScreen screen, EditorState state, GuiGraphics g, Font font) {
        int x = state.previewX;
        int y = state.previewY;
        int w = state.previewW;
        int h = state.previewH;
        g.m_280509_(x - 2, y - 2, x + w + 2, y + h + 2, 0xFF3A3A5C);
        g.m_280509_(x, y, x + w, y + h, 0xFF2A2A3E);
        g.m_280430_(font, ChimerifyLang.tr("editor.preview.title"), x + 4, y - 12, 0xFFFFFF);
    }

    /**
     * Shows a rotatable 3D view of the focused part in a fixed-height box, with a stat summary
     * below it. Without a focus part, the box shows a placeholder and the summary compares the
     * player's stored chimera with the draft.
     */
    private void drawRightPanel(EditorState state, GuiGraphics g, Font font) {
        int x = layout.getInfoX();
        int y = layout.getInfoY();
        int w = layout.getInfoW();
        int h = layout.getInfoH();
        g.m_280509_(x - 2, y - 2, x + w + 2, y + h + 2, 0xFF3A3A5C);
        g.m_280509_(x, y, x + w, y + h, 0xFF2A2A3E);

        int previewLeft = x + RIGHT_PREVIEW_PAD;
        int previewTop = y + RIGHT_PREVIEW_TOP;
        int previewRight = x + w - RIGHT_PREVIEW_PAD;
        int previewBottom = previewTop + RIGHT_PREVIEW_HEIGHT;
        g.m_280509_(previewLeft, previewTop, previewRight, previewBottom, 0x33161A24);

        // The focus part comes from hover first, then drag, then selection (see
        // resolveRightPanelPart). So it follows the mouse but falls back to whatever is selected.
        ChimerifyPart focusPart = resolveRightPanelPart(state);

        if (focusPart != null) {
            // Both sides are held at 24 px or more, so the transform's fit box (side minus 16,
            // floored at 12) never collapses.
            int areaW = Math.max(24, previewRight - previewLeft);
            int areaH = Math.max(24, previewBottom - previewTop);
            int centerX = previewLeft + areaW / 2;
            int centerY = previewTop + areaH / 2 + 2;
            // The panel transform fits the part's own bounds, independent of how the main preview
            // is zoomed.
            PreviewTransform panelTransform = computeSelectedPanelTransform(focusPart, areaW, areaH);

            // Depth testing is enabled only around the tree render and disabled right after, so
            // later flat GUI drawing is not clipped by the model's depth.
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            boolean rendered = MaskedEntityPartRenderer.renderPartTreeInGui(
                    g,
                    focusPart,
                    centerX,
                    centerY,
                    panelTransform.scale,
                    state.selectedPreviewYaw,
                    state.selectedPreviewPitch,
                    panelTransform.centerX,
                    panelTransform.centerY,
                    panelTransform.centerZ,
                    PartTreeRenderer.TransformMode.BASE
            );
            RenderSystem.disableDepthTest();
            // When the tree render reports failure, a simpler inventory-style render is drawn 4 px
            // lower at a fixed scale of 20, so the box is not left empty.
            if (!rendered) {
                MaskedEntityPartRenderer.renderPartInInventory(
                        g,
                        focusPart,
                        centerX,
                        centerY + 4,
                        20,
                        state.selectedPreviewYaw,
                        state.selectedPreviewPitch
                );
            }
        } else {
            // The placeholder is vertically centered in the 88 px preview box, with 4 px
            // subtracted for half a text line.
            int textY = previewTop + (RIGHT_PREVIEW_HEIGHT / 2) - 4;
            g.m_280653_(font, ChimerifyLang.tr("editor.right.no_part"), x + w / 2, textY, 0xFF9199B8);
        }

        int detailsX = x + RIGHT_PREVIEW_PAD;
        int detailsTop = previewBottom + RIGHT_SECTION_GAP;
        int detailsW = w - RIGHT_PREVIEW_PAD * 2;
        int detailsBottom = y + h - RIGHT_DETAILS_BOTTOM_RESERVE;
        // Stats are drawn only when more than 40 px remain between the preview box and the
        // reserved bottom area. On a short panel the section is skipped entirely.
        if (detailsBottom > detailsTop + 40) {
            renderParameterSummary(state, focusPart, g, font, detailsX, detailsTop, detailsW, detailsBottom - detailsTop);
        }
    }

    /**
     * Chooses the part for the right panel in a fixed priority: hovered preview part, hovered bag
     * entry, dragged part, selected preview part, selected bag entry, and finally the draft part
     * in the selected slot. It returns null when none applies. Bag indices are range-checked
     * because they can be stale.
     */
    private ChimerifyPart resolveRightPanelPart(EditorState state) {
        if (state.hoveredPreviewPart != null) {
            return state.hoveredPreviewPart;
        }
        if (state.hoveredBagIndex >= 0 && state.hoveredBagIndex < state.bagDraft.size()) {
            return state.bagDraft.get(state.hoveredBagIndex);
        }
        if (state.draggingPart != null) {
            return state.draggingPart;
        }
        if (state.selectedPreviewPart != null) {
            return state.selectedPreviewPart;
        }
        if (state.selectedBagIndex >= 0 && state.selectedBagIndex < state.bagDraft.size()) {
            return state.bagDraft.get(state.selectedBagIndex);
        }
        if (state.selectedSlotId != null) {
            ChimerifyPart bySlot = state.activeDraft.get(state.selectedSlotId);
            if (bySlot != null) {
                return bySlot;
            }
        }
        return null;
    }

    /**
     * Scales the mutation cost by 5 and rounds it, never going below zero. For example, a cost of
     * 2.3 gives 11.5, which rounds to 12, and a negative cost shows as 0.
     */
    private int calculatePartCost(ChimerifyPart part) {
        if (part == null) {
            return 0;
        }
        return Math.max(0, Math.round(BiomassCosts.calculatePartMutationCost(part) * 5f));
    }

    /**
     * Two modes. With a focus part it shows that part's stats alone, colored by sign. Without one
     * it shows, for each stat, the player's current value and the draft's value, colored by the
     * change.
     */
    private void renderParameterSummary(EditorState state,
                                        ChimerifyPart focusPart,
                                        GuiGraphics g,
                                        Font font,
                                        int x,
                                        int y,
                                        int width,
                                        int height) {
        int lineY = y + 2;
        // Lines are 10 px apart. The early returns after each line stop once maxLines is reached,
        // so a height of 45 px shows 4 lines and leaves out adaptivity. At least one line is
        // always drawn.
        int maxLines = Math.max(1, height / RIGHT_DETAILS_LINE_HEIGHT);

        if (focusPart != null) {
            // The stats are those the part would get if it were the only entry in a loadout (see
            // computePartParams), not its share of the full draft.
            ParamSet params = computePartParams(focusPart);
            drawParamLine(g, font, x, lineY, width,
                    ChimerifyLang.tr("editor.stat.value", ChimerifyLang.tr("stats.health"), params.health).getString(),
                    colorBySign(params.health));
            lineY += RIGHT_DETAILS_LINE_HEIGHT;
            if (maxLines <= 1) return;

            drawParamLine(g, font, x, lineY, width,
                    ChimerifyLang.tr("editor.stat.value", ChimerifyLang.tr("stats.intellect"), params.intellect).getString(),
                    colorBySign(params.intellect));
            lineY += RIGHT_DETAILS_LINE_HEIGHT;
            if (maxLines <= 2) return;

            drawParamLine(g, font, x, lineY, width,
                    ChimerifyLang.tr("editor.stat.value", ChimerifyLang.tr("stats.agility"), params.agility).getString(),
                    colorBySign(params.agility));
            lineY += RIGHT_DETAILS_LINE_HEIGHT;
            if (maxLines <= 3) return;

            drawParamLine(g, font, x, lineY, width,
                    ChimerifyLang.tr("editor.stat.value", ChimerifyLang.tr("stats.strength"), params.strength).getString(),
                    colorBySign(params.strength));
            lineY += RIGHT_DETAILS_LINE_HEIGHT;
            if (maxLines <= 4) return;

            drawParamLine(g, font, x, lineY, width,
                    ChimerifyLang.tr("editor.stat.value", ChimerifyLang.tr("stats.adaptivity"), params.adaptivity).getString(),
                    colorBySign(params.adaptivity));
            return;
        }

        // The stored chimera is summed as stored, while the draft is recomputed on copies. The
        // delta therefore compares saved values with freshly assigned ones.
        ParamSet oldParams = computeLoadoutParams(loadPlayerActiveChimera(), false);
        // A null state counts as an empty draft, which yields zero for every stat.
        ParamSet newParams = computeLoadoutParams(state != null ? state.activeDraft : Collections.emptyMap(), true);

        drawDeltaParamLine(g, font, x, lineY, width, ChimerifyLang.tr("stats.health").getString(), oldParams.health, newParams.health);
        lineY += RIGHT_DETAILS_LINE_HEIGHT;
        if (maxLines <= 1) return;

        drawDeltaParamLine(g, font, x, lineY, width, ChimerifyLang.tr("stats.intellect").getString(), oldParams.intellect, newParams.intellect);
        lineY += RIGHT_DETAILS_LINE_HEIGHT;
        if (maxLines <= 2) return;

        drawDeltaParamLine(g, font, x, lineY, width, ChimerifyLang.tr("stats.agility").getString(), oldParams.agility, newParams.agility);
        lineY += RIGHT_DETAILS_LINE_HEIGHT;
        if (maxLines <= 3) return;

        drawDeltaParamLine(g, font, x, lineY, width, ChimerifyLang.tr("stats.strength").getString(), oldParams.strength, newParams.strength);
        lineY += RIGHT_DETAILS_LINE_HEIGHT;
        if (maxLines <= 4) return;

        drawDeltaParamLine(g, font, x, lineY, width, ChimerifyLang.tr("stats.adaptivity").getString(), oldParams.adaptivity, newParams.adaptivity);
    }

    /**
     * Thin wrapper over drawInfoLine, so every stat line is trimmed to the column width the same
     * way.
     */
    private void drawParamLine(GuiGraphics g, Font font, int x, int y, int maxWidth, String text, int color) {
        drawInfoLine(g, font, x, y, maxWidth, text, color);
    }

    /**
     * Formats one stat as the old value and the new value through the delta translation key,
     * colored by the direction of change.
     */
    private void drawDeltaParamLine(GuiGraphics g,
                                    Font font,
                                    int x,
                                    int y,
                                    int maxWidth,
                                    String statName,
                                    int oldValue,
                                    int newValue) {
        // For example, old 5 and new 3 give red, 3 and 5 give green, and equal values give
        // neutral.
        int color = colorByDelta(oldValue, newValue);
        drawParamLine(
                g,
                font,
                x,
                y,
                maxWidth,
                ChimerifyLang.tr("editor.stat.delta", statName, oldValue, newValue).getString(),
                color
        );
    }

    /**
     * Zero counts as neutral, so a part that leaves a stat unchanged is not shown in green or red.
     */
    private int colorBySign(int value) {
        if (value > 0) {
            return PARAM_COLOR_POSITIVE;
        }
        if (value < 0) {
            return PARAM_COLOR_NEGATIVE;
        }
        return PARAM_COLOR_NEUTRAL;
    }

    private int colorByDelta(int oldValue, int newValue) {
        if (newValue > oldValue) {
            return PARAM_COLOR_POSITIVE;
        }
        if (newValue < oldValue) {
            return PARAM_COLOR_NEGATIVE;
        }
        return PARAM_COLOR_NEUTRAL;
    }

    /**
     * Returns the player's stored active chimera, or an empty map when there is no player, no
     * capability, or no active chimera. Callers therefore never receive null.
     */
    private Map<String, ChimerifyPart> loadPlayerActiveChimera() {
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return Collections.emptyMap();
        }
        ChimerifyData data = player.getCapability(ChimerifyProvider.CHIMERA_DATA).orElse(null);
        if (data == null || data.getActiveChimera() == null) {
            return Collections.emptyMap();
        }
        return data.getActiveChimera();
    }

    /**
     * Computes a single part's stats by putting a copy of it alone in a one-entry loadout, then
     * running the same assign-and-sum path used for whole loadouts. A null part gives all zeros.
     */
    private ParamSet computePartParams(ChimerifyPart root) {
        if (root == null) {
            return ParamSet.ZERO;
        }
        // The NBT round trip produces a separate object, so any changes assignForLoadout makes
        // land on the copy and not on the part shown in the editor.
        ChimerifyPart copy = ChimerifyPart.fromNBT(root.toNBT());
        Map<String, ChimerifyPart> normalized = new LinkedHashMap<>();
        // The map key is the source path, falling back to partName and then to the literal "part".
        // An empty or null key is therefore never used.
        String key = copy.getSourcePath();
        if (key == null || key.isEmpty()) {
            key = (copy.partName == null || copy.partName.isEmpty()) ? "part" : copy.partName;
        }
        normalized.put(key, copy);
        // Assignment must run before the sum, because the totals read what assignment put on the
        // copied parts.
        ChimeraPartStatService.assignForLoadout(normalized);
        ChimeraPartStatService.PartStatsTotals totals = ChimeraPartStatService.sumLoadoutStats(normalized);
        return new ParamSet(
                totals.health(),
                totals.intellect(),
                totals.agility(),
                totals.strength(),
                totals.adaptivity()
        );
    }

    /**
     * Returns zeros for a null or empty loadout. When recomputeLocally is true, it reassigns stats
     * on a deep copy before summing. Otherwise it sums the loadout's parts as they are.
     */
    private ParamSet computeLoadoutParams(Map<String, ChimerifyPart> loadout, boolean recomputeLocally) {
        if (loadout == null || loadout.isEmpty()) {
            return ParamSet.ZERO;
        }
        ChimeraPartStatService.PartStatsTotals totals;
        // The draft goes through this branch, so assignment never touches the live draft parts.
        if (recomputeLocally) {
            Map<String, ChimerifyPart> normalized = cloneLoadout(loadout);
            ChimeraPartStatService.assignForLoadout(normalized);
            totals = ChimeraPartStatService.sumLoadoutStats(normalized);
        } else {
            totals = ChimeraPartStatService.sumLoadoutStats(loadout);
        }
        return new ParamSet(
                totals.health(),
                totals.intellect(),
                totals.agility(),
                totals.strength(),
                totals.adaptivity()
        );
    }

    /**
     * Deep-copies each entry through NBT, keeping the source map's iteration order in a
     * LinkedHashMap. Entries with a null key or value are dropped instead of copied.
     */
    private Map<String, ChimerifyPart> cloneLoadout(Map<String, ChimerifyPart> loadout) {
        if (loadout == null || loadout.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, ChimerifyPart> out = new LinkedHashMap<>();
        for (Map.Entry<String, ChimerifyPart> entry : loadout.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            out.put(entry.getKey(), ChimerifyPart.fromNBT(entry.getValue().toNBT()));
        }
        return out;
    }

    /**
     * Draws the slot boxes in the top-left corner of the preview area. The slot list and offset
     * table are parallel arrays, so an added slot needs an entry in both.
     */
    private void drawBodySlots(EditorScreen screen, EditorState state, GuiGraphics g,
                               int mouseX, int mouseY, Font font) {
        int cx = state.previewX + 8;
        int cy = state.previewY + 8;
        // Currently the only slot is "body", at offset (0, 0) from the corner, i.e. 8 px inside
        // the preview.
        String[] slots = new String[]{"body"};
        int[][] positions = new int[][]{
                {0, 0}
        };

        for (int i = 0; i < slots.length; i++) {
            int sx = cx + positions[i][0];
            int sy = cy + positions[i][1];
            String id = slots[i];
            boolean isSelected = id.equals(state.selectedSlotId);
            // The selected slot gets a bluer translucent background. This is independent of
            // whether a body is installed.
            int fillColor = isSelected ? 0xAA4E5C86 : 0xAA30364C;
            g.m_280509_(sx, sy, sx + 28, sy + 28, fillColor);
            // The four calls below each draw a 1 px strip along one edge of the 28 px box. The
            // border turns green once a root body exists.
            int borderColor = state.getRootBody() != null ? 0xFF44CC66 : 0xFF8088A7;
            g.m_280509_(sx, sy, sx + 28, sy + 1, borderColor);
            g.m_280509_(sx, sy + 27, sx + 28, sy + 28, borderColor);
            g.m_280509_(sx, sy, sx + 1, sy + 28, borderColor);
            g.m_280509_(sx + 27, sy, sx + 28, sy + 28, borderColor);
        }
    }

    /**
     * Renders the body tree in the preview area and rebuilds all per-frame hit data: attachable
     * sockets, part hit boxes, the socket under the mouse, the detach target, and the hovered
     * part. It then draws socket markers and outlines for the selected and hovered parts.
     */
    private void drawPreview3D(EditorScreen screen, EditorState state, GuiGraphics g,
                               int mouseX, int mouseY, Font font) {
        ChimerifyPart root = state.getRootBody();
        // Without a root body there is nothing to hit-test. All hit lists and hover/selection
        // references are cleared so that stale entries from an earlier tree cannot be used by
        // input handling.
        if (root == null) {
            state.renderedSockets.clear();
            state.renderedPartHits.clear();
            state.hoveredSocketIndex = -1;
            state.hoveredDetachRef = null;
            state.selectedPreviewPart = null;
            state.hoveredPreviewPart = null;
            return;
        }
        // The selected part may have been detached or replaced since it was chosen, so the
        // selection is dropped when the part is no longer in the tree.
        if (state.selectedPreviewPart != null && !EditorState.isPartInTree(root, state.selectedPreviewPart)) {
            state.selectedPreviewPart = null;
        }

        int centerX = state.previewX + state.previewW / 2;
        int centerY = state.previewY + state.previewH / 2;
        // Cleared before the transform and ref collection, which both receive the state, so those
        // calls start from an empty cache on every frame.
        state.runtimeBoundsCache.clear();
        PreviewTransform transform = EditorState.computePreviewTransform(state, root, state.previewW, state.previewH);
        List<AttachRef> allAttachRefs = EditorState.collectAttachRefs(
                state,
                root,
                transform,
                state.previewX,
                state.previewY,
                state.previewW,
                state.previewH
        );
        // Sockets are shown only for the part being dragged or, failing that, the selected bag
        // part. With neither, filterAttachableSockets is given null.
        ChimerifyPart attachCandidate = resolveCurrentAttachCandidate(state);
        List<AttachRef> attachableRefs = filterAttachableSockets(allAttachRefs, attachCandidate);
        // The list is replaced rather than merged, so the socket indices used for hit-testing
        // always match this frame's list.
        state.renderedSockets.clear();
        state.renderedSockets.addAll(attachableRefs);
        state.renderedPartHits.clear();
        state.renderedPartHits.addAll(EditorState.collectPartHitRefs(
                state,
                root,
                transform,
                state.previewX,
                state.previewY,
                state.previewW,
                state.previewH
        ));
        // Detach targets are looked for only when nothing is selected, dragged or pending, and
        // only while the mouse is inside the preview. Otherwise the value is reset to null.
        boolean detachMode = isDetachModeActive(state);
        state.hoveredDetachRef = detachMode && EditorState.isInPreviewArea(state, mouseX, mouseY)
                ? EditorState.findDetachablePartAtPreview(state, mouseX, mouseY)
                : null;
        boolean showSocketIndicators = !state.renderedSockets.isEmpty();
        // While dragging, the drop radius of 22 applies. Otherwise hovering uses 18 + 3 = 21.
        float hoverRadius = state.draggingPart != null ? ATTACH_DROP_RADIUS : (SOCKET_MARKER_HALF + 3f);
        state.hoveredSocketIndex = showSocketIndicators
                ? EditorState.findSocketHitIndex(state.renderedSockets, mouseX, mouseY, hoverRadius)
                : -1;

        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        boolean rendered = MaskedEntityPartRenderer.renderPartTreeInGui(
                g,
                root,
                centerX,
                centerY,
                transform.scale / 16f,
                state.previewYaw,
                state.previewPitch,
                transform.centerX,
                transform.centerY,
                transform.centerZ,
                PartTreeRenderer.TransformMode.BASE
        );
        // If the tree render fails, depth testing is turned off and the method returns. No markers
        // or outlines are drawn, and hoveredPreviewPart is not updated on that frame.
        if (!rendered) {
            RenderSystem.disableDepthTest();
            return;
        }

        // Depth testing is turned off before the markers in both branches, so markers draw over
        // the model and later 2D drawing is not depth-clipped.
        if (showSocketIndicators) {
            float markerPulseScale = 1.0f;
            if (state.draggingPart != null) {
                // The phase t runs from 0 to 1 every 1200 ms and is turned into radians. The pulse
                // is 1.0 plus 0.18 times Mth.m_14031_ of that angle, and applies only while
                // dragging.
                float t = (System.currentTimeMillis() % 1200L) / 1200f;
                markerPulseScale = 1.0f + 0.18f * Mth.m_14031_((float) (t * Math.PI * 2.0));
            }

            // The index is range-checked against the list it was computed from. Only the owner
            // part and socket id are passed on, so the marker renderer can match the hovered
            // socket.
            AttachRef hovered = state.hoveredSocketIndex >= 0 && state.hoveredSocketIndex < state.renderedSockets.size()
                    ? state.renderedSockets.get(state.hoveredSocketIndex)
                    : null;
            ChimerifyPart hoveredOwner = hovered != null ? hovered.owner : null;
            int hoveredSocketId = hovered != null ? hovered.socketId : -1;

            RenderSystem.disableDepthTest();
            SocketMarkerRenderer.renderSocketMarkersInGui(
                    g.m_280168_(),
                    root,
                    centerX,
                    centerY,
                    transform.scale / 16f,
                    state.previewYaw,
                    state.previewPitch,
                    transform.centerX,
                    transform.centerY,
                    transform.centerZ,
                    buildSocketStyleLookup(state.renderedSockets, attachCandidate),
                    hoveredOwner,
                    hoveredSocketId,
                    markerPulseScale
            );
        } else {
            RenderSystem.disableDepthTest();
        }

        // Hover is resolved from renderedPartHits, which were rebuilt earlier in this method, so
        // the outline and the right panel follow the current frame.
        PartHitRef hoveredPartRef = findHoveredLabeledPartRef(screen, state);
        state.hoveredPreviewPart = hoveredPartRef != null ? hoveredPartRef.part : null;
        PartHitRef selectedPartRef = findPartHitRef(state, state.selectedPreviewPart);
        // The selected part gets a gold outline, but only when it is not also hovered. When it is
        // hovered, the red hover outline below is drawn instead of both.
        if (selectedPartRef != null && selectedPartRef != hoveredPartRef) {
            renderProjectedCubeOutline(
                    g,
                    selectedPartRef,
                    0x88703008,
                    0xFFE0B84A,
                    0xFFFFD700,
                    3,
                    1
            );
        }
        // The hover outline is drawn last, so it sits on top of the selection outline of any other
        // part.
        if (hoveredPartRef != null) {
            renderProjectedCubeOutline(
                    g,
                    hoveredPartRef,
                    0x992A0808,
                    0xFFCC2222,
                    0xFFFF4A4A,
                    3,
                    1
            );
        }
    }

    /**
     * Draws a 14 px square that follows the cursor while a part is dragged. Its colors switch to
     * blue when a socket is under the cursor.
     */
    private void drawDraggingPreview(EditorScreen screen, EditorState state, GuiGraphics g,
                                     int mouseX, int mouseY, Font font) {
        if (state.draggingPart == null) {
            return;
        }
        int ghostSize = 14;
        // The square is offset 10 px right of and 8 px below the cursor. It is pulled back so that
        // it stays at least 4 px inside the screen size given by screen.f_96543_ and
        // screen.f_96544_.
        int x = Math.min(screen.f_96543_ - ghostSize - 4, mouseX + 10);
        int y = Math.min(screen.f_96544_ - ghostSize - 4, mouseY + 8);
        int borderColor = state.hoveredSocketIndex >= 0 ? 0xFF88D6FF : 0xFFC9D2F5;
        int fillColor = state.hoveredSocketIndex >= 0 ? 0x6647BEE8 : 0x66343A54;
        g.m_280509_(x - 1, y - 1, x + ghostSize + 1, y + ghostSize + 1, borderColor);
        g.m_280509_(x, y, x + ghostSize, y + ghostSize, fillColor);
    }

    /**
     * Always returns a new list, never null. It is empty when there are no refs or when
     * EditorState.canAttachAsChild rejects the candidate. Otherwise it keeps each ref that
     * EditorState.canAttachToSocket accepts for that candidate, in the original order.
     */
    private List<AttachRef> filterAttachableSockets(List<AttachRef> refs, ChimerifyPart attachCandidate) {
        List<AttachRef> result = new ArrayList<>();
        if (refs == null || refs.isEmpty() || !EditorState.canAttachAsChild(attachCandidate)) {
            return result;
        }
        for (AttachRef ref : refs) {
            if (EditorState.canAttachToSocket(ref, attachCandidate)) {
                result.add(ref);
            }
        }
        return result;
    }

    /**
     * Builds a two-level lookup from owner part to socket id to marker style, for the marker
     * renderer.
     */
    private Map<ChimerifyPart, Map<Integer, SocketMarkerRenderer.SocketMarkerStyle>> buildSocketStyleLookup(
            List<AttachRef> refs,
            ChimerifyPart attachCandidate
    ) {
        // Keyed by object identity, so two parts that are equal by value but are different
        // instances in the tree keep separate socket styles.
        Map<ChimerifyPart, Map<Integer, SocketMarkerRenderer.SocketMarkerStyle>> byOwner = new IdentityHashMap<>();
        if (refs == null || refs.isEmpty()) {
            return byOwner;
        }
        for (AttachRef ref : refs) {
            // Refs without an owner or with a negative socket id are skipped, since they cannot be
            // placed in the lookup.
            if (ref == null || ref.owner == null || ref.socketId < 0) {
                continue;
            }
            Map<Integer, SocketMarkerRenderer.SocketMarkerStyle> bySocket =
                    byOwner.computeIfAbsent(ref.owner, k -> new HashMap<>());
            bySocket.put(ref.socketId, resolveAttachableSocketStyle(ref, attachCandidate));
        }
        return byOwner;
    }

    /**
     * Picks a marker style from the child-to-parent size ratio. For example, child 0.5 on parent
     * 2.0 is 0.25 and gives TIGHT, 1.0 on 2.0 is 0.5 and gives ATTACHABLE, and 1.2 on 2.0 is 0.6
     * and gives LOOSE. Missing data falls back to ATTACHABLE.
     */
    private SocketMarkerRenderer.SocketMarkerStyle resolveAttachableSocketStyle(AttachRef ref, ChimerifyPart candidate) {
        if (ref == null || ref.owner == null || candidate == null) {
            return SocketMarkerRenderer.SocketMarkerStyle.ATTACHABLE;
        }
        // Both sizes are floored at 0.001, so a zero or negative size cannot divide by zero or
        // flip the ratio's sign.
        float childSize = Math.max(0.001f, candidate.getSize());
        float parentSize = Math.max(0.001f, ref.owner.getSize());
        float fitRatio = childSize / parentSize;
        if (fitRatio <= 0.26f) {
            return SocketMarkerRenderer.SocketMarkerStyle.ATTACHABLE_TIGHT;
        }
        if (fitRatio <= 0.55f) {
            return SocketMarkerRenderer.SocketMarkerStyle.ATTACHABLE;
        }
        return SocketMarkerRenderer.SocketMarkerStyle.ATTACHABLE_LOOSE;
    }

    /**
     * A part being dragged takes priority over the selected bag entry. The bag index is
     * range-checked because it can be stale.
     */
    private ChimerifyPart resolveCurrentAttachCandidate(EditorState state) {
        if (state.draggingPart != null) {
            return state.draggingPart;
        }
        if (state.selectedBagIndex >= 0 && state.selectedBagIndex < state.bagDraft.size()) {
            return state.bagDraft.get(state.selectedBagIndex);
        }
        return null;
    }

    /**
     * Detach mode applies only when no bag part is selected, nothing is being dragged, and no drag
     * is pending. Any attach intent turns it off.
     */
    private boolean isDetachModeActive(EditorState state) {
        return state.selectedBagIndex < 0 && state.draggingPart == null && !state.pendingPartDrag;
    }

    /**
     * Draws a square frame centered on the socket's screen point. With r = 24 the frame spans 49
     * px, and the backing rectangle one pixel further out on each side spans 51 px.
     */
    private void renderSocketTargetFrame(GuiGraphics g, AttachRef ref) {
        if (ref == null) {
            return;
        }
        int cx = Math.round(ref.screenX);
        int cy = Math.round(ref.screenY);
        // The four color calls below draw 1 px strips along the top, bottom, left and right of the
        // frame.
        int r = SOCKET_MARKER_HALF + 6;
        int color = 0xFF88D6FF;
        int shadow = 0xAA102030;
        g.m_280509_(cx - r - 1, cy - r - 1, cx + r + 2, cy + r + 2, shadow);
        g.m_280509_(cx - r, cy - r, cx + r + 1, cy - r + 1, color);
        g.m_280509_(cx - r, cy + r, cx + r + 1, cy + r + 1, color);
        g.m_280509_(cx - r, cy - r, cx - r + 1, cy + r + 1, color);
        g.m_280509_(cx + r, cy - r, cx + r + 1, cy + r + 1, color);
    }

    /**
     * Matches by reference, not equals, and returns the first hit for that exact part instance
     * that has a projected cube. Parts without one get no outline.
     */
    private PartHitRef findPartHitRef(EditorState state, ChimerifyPart part) {
        if (part == null || state.renderedPartHits.isEmpty()) {
            return null;
        }
        for (PartHitRef ref : state.renderedPartHits) {
            if (ref == null || ref.part != part || !ref.hasProjectedCube) {
                continue;
            }
            return ref;
        }
        return null;
    }

    /**
     * Finds the hit box under the cursor, using box bounds widened by 4 px and breaking overlaps
     * by the distance to each box center. The nearest center wins, and on an exact tie the earlier
     * entry is kept.
     */
    private PartHitRef findHoveredLabeledPartRef(EditorScreen screen, EditorState state) {
        if (state.renderedPartHits.isEmpty()) {
            return null;
        }
        // Builds the cursor position from Minecraft's mouse handler and window rather than from
        // render parameters. The raw value is scaled by screen.f_96543_ (or f_96544_) divided by
        // the window value, so it lands in the same space as the hit boxes.
        double mx = Minecraft.m_91087_().f_91067_.m_91589_()
                * screen.f_96543_ / Minecraft.m_91087_().m_91268_().m_85443_();
        double my = Minecraft.m_91087_().f_91067_.m_91594_()
                * screen.f_96544_ / Minecraft.m_91087_().m_91268_().m_85444_();
        PartHitRef hovered = null;
        float bestDistSq = Float.POSITIVE_INFINITY;
        for (PartHitRef ref : state.renderedPartHits) {
            if (ref == null || ref.part == null || !ref.hasProjectedCube) {
                continue;
            }
            // The 4 px pad makes small or thin parts easier to hover.
            float pad = 4.0f;
            if (mx < ref.minX - pad || mx > ref.maxX + pad || my < ref.minY - pad || my > ref.maxY + pad) {
                continue;
            }
            float dx = (float) mx - ref.centerX;
            float dy = (float) my - ref.centerY;
            float distSq = dx * dx + dy * dy;
            if (distSq < bestDistSq) {
                bestDistSq = distSq;
                hovered = ref;
            }
        }
        return hovered;
    }

    /**
     * Returns true when a part has children and detaching it would keep fewer parts than its whole
     * subtree. The kept count is whatever EditorState.collectDetachedSocketSubtreeParts collects.
     */
    private boolean wouldDeleteOnDetach(PartHitRef hit) {
        if (hit == null || hit.part == null) {
            return false;
        }
        int subtreeCount = countPartsRecursive(hit.part);
        // A lone part, or a null one, returns false without collecting anything.
        if (subtreeCount <= 1) {
            return false;
        }
        List<ChimerifyPart> detachedParts = new ArrayList<>();
        EditorState.collectDetachedSocketSubtreeParts(hit.part, true, detachedParts);
        int keptCount = detachedParts.size();
        return keptCount < subtreeCount;
    }

    /**
     * Counts the part itself plus all descendants, so a leaf gives 1 and null gives 0. A null
     * children map counts as no children.
     */
    private int countPartsRecursive(ChimerifyPart part) {
        if (part == null) {
            return 0;
        }
        int total = 1;
        if (part.children != null) {
            for (ChimerifyPart child : part.children.values()) {
                total += countPartsRecursive(child);
            }
        }
        return total;
    }

    /**
     * Draws the 12 edges of a part's projected box: a thick shadow pass, then a thin colored pass.
     * Each edge is shaded by whether it lies in front of the part's reference depth, and visible
     * corners get 3 px dots.
     */
    private void renderProjectedCubeOutline(GuiGraphics g,
                                            PartHitRef ref,
                                            int shadowColor,
                                            int backEdgeColor,
                                            int frontEdgeColor,
                                            int shadowThickness,
                                            int edgeThickness) {
        if (ref == null || !ref.hasProjectedCube) {
            return;
        }
        // Corners are indexed 0 to 7, and each pair differs in exactly one bit. So the first four
        // edges form one face, the next four form the opposite face, and the last four join the
        // two faces.
        int[][] edges = new int[][]{
                {0, 1}, {1, 3}, {3, 2}, {2, 0},
                {4, 5}, {5, 7}, {7, 6}, {6, 4},
                {0, 4}, {1, 5}, {2, 6}, {3, 7}
        };
        boolean drewAny = false;
        for (int[] edge : edges) {
            int a = edge[0];
            int b = edge[1];
            // An edge is drawn only when both of its corners projected validly. The others are
            // skipped, so a partly clipped box still shows its valid edges.
            if (!ref.projectedValid[a] || !ref.projectedValid[b]) {
                continue;
            }
            int x0 = Mth.m_14143_(ref.projectedX[a]);
            int y0 = Mth.m_14143_(ref.projectedY[a]);
            int x1 = Mth.m_14143_(ref.projectedX[b]);
            int y1 = Mth.m_14143_(ref.projectedY[b]);
            drawOverlayLine(g, x0, y0, x1, y1, shadowColor, shadowThickness);
            // The edge's depth is the mean of its two corners. An edge at or nearer than ref.depth
            // uses the front color, and one further away uses the back color.
            float edgeDepth = (ref.projectedZ[a] + ref.projectedZ[b]) * 0.5f;
            int color = edgeDepth <= ref.depth ? frontEdgeColor : backEdgeColor;
            drawOverlayLine(g, x0, y0, x1, y1, color, edgeThickness);
            drewAny = true;
        }
        // When no edge was drawn, the corner dots are skipped too, so nothing appears for a fully
        // invalid box.
        if (!drewAny) {
            return;
        }
        int cornerColor = frontEdgeColor;
        for (int i = 0; i < ref.projectedX.length; i++) {
            if (!ref.projectedValid[i]) {
                continue;
            }
            int px = Mth.m_14143_(ref.projectedX[i]);
            int py = Mth.m_14143_(ref.projectedY[i]);
            g.m_280509_(px - 1, py - 1, px + 2, py + 2, cornerColor);
        }
    }

    /**
     * Integer line stepping with an error term, placing one square per step. For example, (0,0) to
     * (3,1) places points at (0,0), (1,0), (2,1) and (3,1).
     */
    private void drawOverlayLine(GuiGraphics g, int x0, int y0, int x1, int y1, int color, int thickness) {
        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        // err starts at dx - dy. Doubling it in err2 lets both axes be tested against dx and dy
        // without fractions.
        int err = dx - dy;
        int x = x0;
        int y = y0;
        while (true) {
            drawOverlayPoint(g, x, y, color, thickness);
            if (x == x1 && y == y1) {
                break;
            }
            int err2 = err * 2;
            // Both checks may pass in the same step, which moves diagonally.
            if (err2 > -dy) {
                err -= dy;
                x += sx;
            }
            if (err2 < dx) {
                err += dx;
                y += sy;
            }
        }
    }

    /**
     * Draws a square centered on the point. Thickness 3 gives radius 1, a 3x3 square, while
     * thicknesses 1 and 2 both give radius 0, a single pixel, because of integer division.
     */
    private void drawOverlayPoint(GuiGraphics g, int x, int y, int color, int thickness) {
        int radius = Math.max(0, (thickness - 1) / 2);
        g.m_280509_(x - radius, y - radius, x + radius + 1, y + radius + 1, color);
    }

    /**
     * Every info line passes through trimToWidth, so long translated stat strings cannot run past
     * the panel column.
     */
    private void drawInfoLine(GuiGraphics g, Font font, int x, int y, int maxWidth, String text, int color) {
        g.m_280488_(font, trimToWidth(font, text, maxWidth), x, y, color);
    }

    /**
     * Returns the text unchanged when it fits. Otherwise it removes characters from the end until
     * the text plus "..." fits, but it stops at three characters. For very narrow widths the
     * result can therefore still be wider than maxWidth. Null becomes an empty string.
     */
    private String trimToWidth(Font font, String text, int maxWidth) {
        if (text == null) {
            return "";
        }
        if (font.m_92895_(text) <= maxWidth) {
            return text;
        }
        String out = text;
        while (out.length() > 3 && font.m_92895_(out + "...") > maxWidth) {
            out = out.substring(0, out.length() - 1);
        }
        return out + "...";
    }

    /**
     * Counts sockets whose isPlug flag equals the plugs argument, so true counts plugs and false
     * counts the other sockets. Null sockets are skipped, and a null or empty list gives 0.
     */
    private int countSockets(ChimerifyPart part, boolean plugs) {
        if (part == null || part.sockets == null || part.sockets.isEmpty()) {
            return 0;
        }
        int count = 0;
        for (ChimerifyPart.Socket socket : part.sockets) {
            if (socket != null && socket.isPlug == plugs) {
                count++;
            }
        }
        return count;
    }

    /**
     * Falls back to "unknown" for null or empty names.
     */
    private String safePartName(String partName) {
        return partName != null && !partName.isEmpty() ? partName : "unknown";
    }

    /**
     * Formats a size with at most three decimals, rounding half up and trimming trailing zeros.
     * There is always at least one decimal place: 1.23456 becomes "1.235", 2.0 becomes "2.0", and
     * 100 becomes "100.0". Non-finite values give "0.0".
     */
    private String formatSize(float value) {
        if (!Float.isFinite(value)) {
            return "0.0";
        }
        // Going through Float.toString keeps the float's shortest decimal form, so 0.1f is rounded
        // as 0.1 and not as its longer exact binary value.
        BigDecimal normalized = new BigDecimal(Float.toString(value))
                .setScale(3, RoundingMode.HALF_UP)
                .stripTrailingZeros();
        String text = normalized.toPlainString();
        // The plain string has no point after whole numbers, so ".0" is appended.
        return text.contains(".") ? text : text + ".0";
    }

    /**
     * Fits the selected part into the right-panel box. The center comes from the part's bounds,
     * and the scale comes from those bounds plus its sockets.
     */
    private PreviewTransform computeSelectedPanelTransform(ChimerifyPart selected, int areaWidth, int areaHeight) {
        Bounds3f bounds = EditorState.computeBounds(selected);
        // Falls back to the part's local bounds when the tree bounds are invalid.
        if (!bounds.isValid()) {
            bounds = EditorState.computePartLocalBounds(selected);
        }
        // With no valid bounds, the part is drawn at the origin with a scale of a tenth of the
        // smaller side, but at least 0.8. Because both sides are at least 24, that is at least
        // 2.4.
        if (!bounds.isValid()) {
            float defaultScale = Math.max(0.8f, Math.min(areaWidth, areaHeight) * 0.1f);
            return new PreviewTransform(defaultScale, 0f, 0f, 0f);
        }
        // The centering uses the model bounds only, so sockets sticking out of the model do not
        // shift it off center.
        float centerX = (bounds.minX + bounds.maxX) * 0.5f;
        float centerY = (bounds.minY + bounds.maxY) * 0.5f;
        float centerZ = (bounds.minZ + bounds.maxZ) * 0.5f;
        // Socket bounds are added only for sizing, so sockets still fit inside the box. If the
        // combination is invalid, the model bounds alone are used.
        Bounds3f scaleBounds = new Bounds3f();
        scaleBounds.includeBounds(bounds);
        scaleBounds.includeBounds(EditorState.computeSocketBounds(selected));
        if (!scaleBounds.isValid()) {
            scaleBounds = bounds;
        }
        float[] projected = computeStableProjectedSize(scaleBounds);
        float projectedW = Math.max(0.001f, projected[0]);
        float projectedH = Math.max(0.001f, projected[1]);
        // For example, a 100 x 88 area fits into 84 x 72. A 5 px projected size then gives
        // min(16.8, 14.4) x 1.08 = 15.552, which is inside the 0.01 to 128 range passed to
        // Mth.m_14036_.
        float fitWidth = Math.max(12f, areaWidth - 16f);
        float fitHeight = Math.max(12f, areaHeight - 16f);
        float scaleByWidth = fitWidth / projectedW;
        float scaleByHeight = fitHeight / projectedH;
        float scale = Mth.m_14036_(Math.min(scaleByWidth, scaleByHeight) * SELECTED_PANEL_SCALE_MULT, 0.01f, 128f);
        return new PreviewTransform(scale, centerX, centerY, centerZ);
    }

    /**
     * Uses the box's 3D diagonal for both width and height. That length is at least the projected
     * extent at any yaw and pitch, so rotating the preview does not change the zoom.
     */
    private float[] computeStableProjectedSize(Bounds3f bounds) {
        float sizeX = Math.max(0.001f, bounds.maxX - bounds.minX);
        float sizeY = Math.max(0.001f, bounds.maxY - bounds.minY);
        float sizeZ = Math.max(0.001f, bounds.maxZ - bounds.minZ);
        // For example, a box of 3 x 4 x 0 has its zero side floored to 0.001 and gives a diagonal
        // of about 5.
        float diameter = (float) Math.sqrt(sizeX * sizeX + sizeY * sizeY + sizeZ * sizeZ);
        return new float[]{diameter, diameter};
    }

    /**
     * Immutable set of the five stat values used for both display modes. ZERO stands in for a
     * missing part or loadout.
     */
    private static final class ParamSet {
        static final ParamSet ZERO = new ParamSet(0, 0, 0, 0, 0);

        final int health;
        final int intellect;
        final int agility;
        final int strength;
        final int adaptivity;

        /**
         * Each stat passes through Mth.m_14045_ with -999 and 999, so every value stored on a
         * ParamSet lies in that range.
         */
        private ParamSet(int health, int intellect, int agility, int strength, int adaptivity) {
            this.health = Mth.m_14045_(health, -999, 999);
            this.intellect = Mth.m_14045_(intellect, -999, 999);
            this.agility = Mth.m_14045_(agility, -999, 999);
            this.strength = Mth.m_14045_(strength, -999, 999);
            this.adaptivity = Mth.m_14045_(adaptivity, -999, 999);
        }
    }
}
