package net.beldavel.chimerify.core.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;

import net.beldavel.chimerify.api.chimera.CanonicalPartSlot;
import net.beldavel.chimerify.core.chimera.resolve.ChimeraPartResolvers;
import net.beldavel.chimerify.core.client.render.MaskedEntityPartRenderer;
import net.beldavel.chimerify.core.client.render.PartTreeRenderer;
import net.beldavel.chimerify.core.client.rig.RigTransforms;
import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.beldavel.chimerify.core.gameplay.chimera.ChimeraPartStatService;
import net.beldavel.chimerify.core.localization.ChimerifyLang;
import net.beldavel.chimerify.core.network.ModMessages;
import net.beldavel.chimerify.core.network.c2s.RequestInventorySyncC2SPacket;
import net.beldavel.chimerify.core.player.capability.ChimerifyData;
import net.beldavel.chimerify.core.player.capability.ChimerifyProvider;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-only screen showing active chimera morphology and summarized character stats.
 *
 * <h3>UX labels</h3>
 * <p>All user-facing strings in this screen are resolved through {@code assets/*&#47;lang} keys
 * via {@link ChimerifyLang}.</p>
 *
 * <h3>Size calculation</h3>
 * <p>The right-hand overview panel is dynamically split in two nested cards:
 * a compact summary card and a radar card. The radar card gets a minimum
 * required height so it can host the condensed numeric list on the right side.</p>
 */
public class CharacterStatsScreen extends Screen {

    // ---
    // Base size and static visual metrics.
    // ---

    private static final int PANEL_WIDTH = 440;
    private static final int PANEL_HEIGHT = 236;
    private static final int PANEL_BORDER_SIZE = 2;
    private static final int PANEL_INNER_PADDING = 10;
    private static final int PANEL_CONTENT_TOP_OFFSET = 24;
    private static final int PANEL_CONTENT_BOTTOM_MARGIN = 22;
    private static final int PANEL_COLUMN_GAP = 10;
    private static final int PANEL_SECTION_GAP = 8;

    private static final int PANEL_TITLE_X_OFFSET = 6;
    private static final int SCREEN_TITLE_Y_OFFSET = 8;

    // ---
    // Left model panel sizing and preview behavior.
    // ---

    private static final int MODEL_PANEL_WIDTH = 186;

    private static final int MODEL_HEADER_HEIGHT = 16;
    private static final int MODEL_FOOTER_HEIGHT = 16;
    private static final int MODEL_CONTENT_PADDING = 8;

    private static final int MODEL_PREVIEW_PADDING_X = 10;
    private static final int MODEL_PREVIEW_PADDING_Y = 6;

    private static final float MODEL_SCALE_BOOST = 1.12F;

    // Piecewise zoom curve:
    // - small models stay readable (do not shrink too much),
    // - large models are smoothly pulled out to avoid clipping.
    private static final float MODEL_ZOOM_MULTIPLIER_MIN = 3.0F;
    private static final float MODEL_ZOOM_MULTIPLIER_MAX = 5.0F;
    private static final float MODEL_ZOOM_SPAN_MIN = 10.0F;
    private static final float MODEL_ZOOM_SPAN_MAX = 26.0F;

    private static final float MODEL_RENDER_SCALE_MIN = 0.30F;
    private static final float MODEL_RENDER_SCALE_MAX = 40.0F;

    private static final float MODEL_PPU_MIN = 1.0F;
    private static final float MODEL_PPU_MAX = 28.0F;
    private static final float MODEL_EXTRA_ZOOM_MULTIPLIER = 5.0F;

    // Vertical model alignment bias in preview panel:
    // - 0: center by computed bounds,
    // - -1: one pixel upward, +1: one pixel downward, etc.
    private static final int MODEL_CENTER_Y_BIAS = 0;

    private static final int MODEL_HINT_COLOR = 0xFF67708D;

    // ---
    // Right summary panel sizing.
    // ---

    private static final int SUMMARY_HEIGHT_MIN = 64;
    private static final int SUMMARY_HEIGHT_MAX = 68;
    private static final int SUMMARY_TITLE_Y_OFFSET = 6;
    private static final int SUMMARY_FIRST_LINE_Y_OFFSET = 20;
    private static final int SUMMARY_LINE_STEP = 11;
    private static final int SUMMARY_TEXT_X_OFFSET = 8;

    // ---
    // Right radar + textual stats panel sizing and layout.
    // ---

    // Minimum height required to avoid half-cropped rows in the stat list.
    private static final int RADAR_MIN_HEIGHT = 90;

    private static final int RADAR_HEADER_HEIGHT = 16;
    private static final int RADAR_CONTENT_PADDING = 8;
    private static final int RADAR_CONTENT_TOP_GAP = 2;
    private static final int RADAR_SPLIT_GAP = 12;

    // Inner safe-radius reduction so stroke caps/line joins are never clipped by frame bounds.
    private static final int RADAR_RADIUS_PADDING = 5;
    // Positive value moves radar center slightly downward.
    private static final int RADAR_CENTER_Y_BIAS = 9;

    // Label offsets around radar center for axis captions.
    private static final int RADAR_TOP_LABEL_OFFSET = 8;
    // Base lateral offset for side labels to avoid near-side clipping.
    private static final int RADAR_SIDE_LABEL_OFFSET = 10;
    private static final int RADAR_BOTTOM_LABEL_OFFSET = 9;

    private static final int RADAR_POINT_SIZE = 2;

    private static final int RADAR_STATS_LINE_GAP = 2;
    private static final int STATS_LIST_LINE_HEIGHT = 11;

    // Dedicated right column for textual condensed stats.
    // Ensures no clipping of long full labels by reserving enough panel width.
    private static final int RADAR_STATS_MIN_WIDTH = 100;
    // Leave enough room for side labels (e.g., HEALTH) around radar polygon.
    private static final int RADAR_AREA_MIN_WIDTH = 96;
    private static final float RADAR_AREA_RATIO = 0.59F;
    // Safe padding keeps radar mesh and captions away from panel frame.
    private static final int RADAR_LABEL_TOP_PADDING = 14;
    private static final int RADAR_LABEL_BOTTOM_PADDING = 12;
    private static final int RADAR_LABEL_LEFT_PADDING = 12;
    private static final int RADAR_LABEL_RIGHT_PADDING = 12;

    // Explicit ring values.
    // Negative values are compressed into the inner lower band; >= 0 occupy the outer band.
    private static final int[] RADAR_RING_VALUES = new int[]{-20, 0, 25, 50, 75, 100};
    /**
     * These bounds, with RADAR_ZERO_RADIUS, map the ring values above to 0, 0.40, 0.55, 0.70, 0.85
     * and 1.0 of the radius. The -20 ring therefore collapses onto the centre point. The min and
     * max must stay equal to the first and last ring values, or the outer guides stop matching the
     * data range.
     */
    private static final int RADAR_MIN_VALUE = -20;
    private static final int RADAR_MAX_VALUE = 100;
    // 0 value is anchored to an inner "zero ring" instead of center.
    private static final float RADAR_ZERO_RADIUS = 0.40F;

    // ---
    // Color palette (ARGB int values for GuiGraphics fills).
    // ---

    private static final int COLOR_BORDER = 0xFF3A3A5C;
    private static final int COLOR_BG = 0xCC101426;

    private static final int COLOR_PANEL = 0xC022263A;
    private static final int COLOR_PANEL_ALT = 0xC0191D2C;

    private static final int COLOR_TEXT = 0xFFE8EBFF;
    private static final int COLOR_TEXT_DIM = 0xFFABB4D1;
    private static final int COLOR_ACCENT = 0xFF71E39A;
    private static final int COLOR_NEGATIVE = 0xFFF06E7C;

    private static final int COLOR_RADAR_AXIS = 0x3A5B7EB5;
    private static final int COLOR_RADAR_GRID = 0x1E31455E;
    private static final int COLOR_RADAR_ZERO_RING = 0x956D90D0;
    private static final int COLOR_RADAR_SHAPE_FILL = 0x8C67D6FF;
    private static final int COLOR_RADAR_SHAPE = 0xFFA3F2FF;
    private static final int COLOR_RADAR_POINT = 0xFFE4FCFF;
    private static final int COLOR_RADAR_LABEL = 0xFFCBD7F8;

    // ---
    // Live panel geometry computed in recalculateLayout().
    // Coordinates are in screen pixel space.
    // ---

    private int panelX;
    private int panelY;

    private int modelX;
    private int modelY;
    private int modelW;
    private int modelH;

    private int summaryX;
    private int summaryY;
    private int summaryW;
    private int summaryH;

    private int radarX;
    private int radarY;
    private int radarW;
    private int radarH;

    private float previewYaw = 0.0F;
    private float previewPitch = 8.0F;
    private boolean rotatingModel = false;
    private double lastMouseX = 0.0D;
    private double lastMouseY = 0.0D;

    public CharacterStatsScreen() {
        super(ChimerifyLang.tr("character_stats.screen.title"));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        recalculateLayout();

        // Request fresh server-side inventory/chimera snapshot when screen opens.
        ModMessages.CHANNEL.sendToServer(new RequestInventorySyncC2SPacket());
    }

    // ---
    // Main draw entrypoint.
    // ---
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        // Layout is recomputed on every draw, not just on open, so a resized window takes effect
        // on the next frame.
        recalculateLayout();

        // Root frame and fill.
        g.m_280509_(panelX - PANEL_BORDER_SIZE, panelY - PANEL_BORDER_SIZE, panelX + PANEL_WIDTH + PANEL_BORDER_SIZE, panelY + PANEL_HEIGHT + PANEL_BORDER_SIZE, COLOR_BORDER);
        g.m_280509_(panelX, panelY, panelX + PANEL_WIDTH, panelY + PANEL_HEIGHT, COLOR_BG);

        // Screen title (localized).
        g.m_280653_(this.f_96547_, ChimerifyLang.tr("character_stats.screen.title"), this.f_96543_ / 2, panelY + SCREEN_TITLE_Y_OFFSET, 0xFFFFD777);

        Snapshot snapshot = readSnapshot();
        DisplayData displayData = prepareDisplayData(snapshot);

        // Left column: active morphology preview model.
        renderModelPanel(g, snapshot.rootPart(), mouseX, mouseY);

        // Right column: compact summary + radar stats.
        renderSummaryPanel(g, displayData);
        renderRadarPanel(g, displayData);

        // This is called last, so anything the base screen draws lands on top of the panels.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only a left press inside the model card, edges included, starts a drag. The event is
        // consumed so other widgets do not see it.
        if (button == 0 && isInModelArea(mouseX, mouseY)) {
            rotatingModel = true;
            lastMouseX = mouseX;
            lastMouseY = mouseY;
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && rotatingModel) {
            // Use explicit axis-specific sensitivities so horizontal and vertical drags
            // feel consistent regardless of panel aspect ratio.
            float yawSpeed = 0.45F;
            float pitchSpeed = 0.40F;
            // Deltas come from the last stored position rather than the drag arguments. At 0.45
            // and 0.40 per pixel, a 10 px drag right adds 4.5 to yaw, and a 10 px drag up adds 4.0
            // to pitch.
            float dx = (float) (mouseX - lastMouseX);
            float dy = (float) (mouseY - lastMouseY);
            previewYaw = Mth.m_14177_(previewYaw + dx * yawSpeed);
            previewPitch = Mth.m_14036_(previewPitch - dy * pitchSpeed, -65.0F, 65.0F);
            lastMouseX = mouseX;
            lastMouseY = mouseY;
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0 && rotatingModel) {
            // Releasing the left button ends the drag wherever the cursor is, even outside the
            // model card.
            rotatingModel = false;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    // ---
    // Model panel (left card).
    // ---

    /**
     * Renders active chimera model into the left card.
     *
     * <p>Includes adaptive scaling logic: the zoom multiplier is eased down for large models
     * so they fit the preview block without clipping.</p>
     */
    private void renderModelPanel(GuiGraphics g, ChimerifyPart rootPart, int mouseX, int mouseY) {
        g.m_280509_(modelX - 1, modelY - 1, modelX + modelW + 1, modelY + modelH + 1, COLOR_BORDER);
        g.m_280509_(modelX, modelY, modelX + modelW, modelY + modelH, COLOR_PANEL_ALT);

        ModelPanelLayout layout = buildModelPanelLayout();
        int renderCenterY = layout.centerY() + MODEL_CENTER_Y_BIAS;

        g.m_280430_(this.f_96547_, ChimerifyLang.tr("character_stats.model.title"), modelX + PANEL_TITLE_X_OFFSET, layout.headerY() + 4, COLOR_TEXT);

        if (rootPart == null) {
            g.m_280653_(this.f_96547_, ChimerifyLang.tr("character_stats.model.no_active"), layout.centerX(), renderCenterY - (this.f_96547_.f_92710_ / 2), COLOR_TEXT_DIM);
            return;
        }

        // Compute world-space model bounds for adaptive zoom.
        PreviewBounds bounds = computeTreeBounds(rootPart, PartTreeRenderer.TransformMode.BASE);
        // Spans are at least 1 unit so the divisions below never divide by zero on a flat or
        // single-point model.
        float spanX = Math.max(1.0F, bounds.maxX - bounds.minX);
        float spanY = Math.max(1.0F, bounds.maxY - bounds.minY);
        // Keep extra padding as a safety margin against clipping on thin/narrow cards.
        float availableW = Math.max(32.0F, layout.previewW() - MODEL_PREVIEW_PADDING_X * 2.0F);
        float availableH = Math.max(32.0F, layout.previewH() - MODEL_PREVIEW_PADDING_Y * 2.0F);

        // Target on-screen pixels-per-unit: fit model to panel first,
        // then apply a presentation boost for better readability.
        float pixelsPerUnit = Math.min(availableW / spanX, availableH / spanY);
        // pixelsPerUnit fits the larger span into the preview. With the 150 × 137 usable area and
        // spans of 20 × 30, it is min(7.5, 4.57) = 4.57, so baseScale ≈ 0.29.
        pixelsPerUnit = Mth.m_14036_(pixelsPerUnit, MODEL_PPU_MIN, MODEL_PPU_MAX);
        float baseScale = pixelsPerUnit / 16.0F;

        // Scale camera zoom from "tight" to "pulled back" based on model span.
        // Larger models get a lower zoom multiplier to reduce projected footprint.
        float maxSpan = Math.max(spanX, spanY);
        float spanRange = Math.max(0.001F, MODEL_ZOOM_SPAN_MAX - MODEL_ZOOM_SPAN_MIN);
        // spanProgress is (maxSpan − 10) / 16. A 10-unit model gives 0 and a 26-unit model gives
        // 1. Spans outside that range are passed with the 0 and 1 arguments.
        float spanProgress = Mth.m_14036_((maxSpan - MODEL_ZOOM_SPAN_MIN) / spanRange, 0.0F, 1.0F);
        float zoomMultiplier = Mth.m_14179_(spanProgress, MODEL_ZOOM_MULTIPLIER_MAX, MODEL_ZOOM_MULTIPLIER_MIN);
        // The final scale is baseScale · zoomMultiplier · 1.12 · 5.0. For example, baseScale 0.25
        // with zoomMultiplier 4 gives 5.6. The 0.30 and 40 arguments are the bounds passed
        // alongside it.
        float renderScale = Mth.m_14036_(baseScale * zoomMultiplier * MODEL_SCALE_BOOST * MODEL_EXTRA_ZOOM_MULTIPLIER, MODEL_RENDER_SCALE_MIN, MODEL_RENDER_SCALE_MAX);

        // Base mode ignores runtime animation deltas.
        // The bounds center is used as the pivot so rotation happens
        // around the visual model center.
        float centerPartX = (bounds.minX + bounds.maxX) * 0.5F;
        float centerPartY = (bounds.minY + bounds.maxY) * 0.5F;
        float centerPartZ = (bounds.minZ + bounds.maxZ) * 0.5F;

        // The model is drawn in BASE mode, matching the bounds above. If the renderer reports that
        // nothing was drawn, the panel falls back to a text message.
        boolean rendered = MaskedEntityPartRenderer.renderPartTreeInGui(g, rootPart, layout.centerX(), renderCenterY, renderScale, previewYaw, previewPitch, centerPartX, centerPartY, centerPartZ, PartTreeRenderer.TransformMode.BASE);

        if (!rendered) {
            g.m_280653_(this.f_96547_, ChimerifyLang.tr("character_stats.model.preview_unavailable"), layout.centerX(), renderCenterY - (this.f_96547_.f_92710_ / 2), COLOR_TEXT_DIM);
        }

        // The hint text is drawn in a lighter colour while a drag is in progress.
        int hintColor = rotatingModel ? 0xFF7A86A6 : MODEL_HINT_COLOR;
        int hintY = layout.footerY() + Math.max(1, (layout.footerH() - this.f_96547_.f_92710_) / 2);
        g.m_280430_(this.f_96547_, ChimerifyLang.tr("character_stats.model.rotate_hint"), modelX + PANEL_TITLE_X_OFFSET, hintY, hintColor);
    }

    // ---
    // Summary panel (top right card): raw roster metrics.
    // ---

    /**
     * Summary card contains biomass and part counts only.
     */
    private void renderSummaryPanel(GuiGraphics g, DisplayData displayData) {
        g.m_280509_(summaryX - 1, summaryY - 1, summaryX + summaryW + 1, summaryY + summaryH + 1, COLOR_BORDER);
        g.m_280509_(summaryX, summaryY, summaryX + summaryW, summaryY + summaryH, COLOR_PANEL);

        g.m_280430_(this.f_96547_, ChimerifyLang.tr("character_stats.summary.title"), summaryX + PANEL_TITLE_X_OFFSET, summaryY + SUMMARY_TITLE_Y_OFFSET, COLOR_TEXT);

        int y = summaryY + SUMMARY_FIRST_LINE_Y_OFFSET;
        g.m_280430_(this.f_96547_, ChimerifyLang.tr("character_stats.summary.biomass", displayData.formattedBiomass()), summaryX + SUMMARY_TEXT_X_OFFSET, y, COLOR_ACCENT);
        y += SUMMARY_LINE_STEP;
        g.m_280430_(this.f_96547_, ChimerifyLang.tr("character_stats.summary.parts_count", displayData.totalParts()), summaryX + SUMMARY_TEXT_X_OFFSET, y, COLOR_TEXT);
        y += SUMMARY_LINE_STEP;
        g.m_280430_(this.f_96547_, ChimerifyLang.tr("character_stats.summary.heads_bodies", displayData.heads(), displayData.bodies()), summaryX + SUMMARY_TEXT_X_OFFSET, y, COLOR_TEXT_DIM);
        y += SUMMARY_LINE_STEP;
        g.m_280430_(this.f_96547_, ChimerifyLang.tr("character_stats.summary.limbs_legs", displayData.limbs(), displayData.legs()), summaryX + SUMMARY_TEXT_X_OFFSET, y, COLOR_TEXT_DIM);
    }

    /**
     * Radar card contains the radar chart and a textual stat list on the right.
     */
    private void renderRadarPanel(GuiGraphics g, DisplayData displayData) {
        g.m_280509_(radarX - 1, radarY - 1, radarX + radarW + 1, radarY + radarH + 1, COLOR_BORDER);
        g.m_280509_(radarX, radarY, radarX + radarW, radarY + radarH, COLOR_PANEL_ALT);

        RadarPanelLayout layout = buildRadarPanelLayout();

        // Radar header is rendered inside its own dedicated block.
        g.m_280430_(this.f_96547_, ChimerifyLang.tr("character_stats.radar.title"), radarX + PANEL_TITLE_X_OFFSET, layout.headerY() + 4, COLOR_TEXT);

        RadarStatEntry[] entries = displayData.radarEntries();
        // Returning here after the header means the ring, axis and fill code never sees axisCount
        // 0. drawRadarRing and the modulo below would both misbehave with zero axes.
        if (entries == null || entries.length == 0) {
            return;
        }

        int axisCount = entries.length;

        // Ring/axis helpers mirror the same safe-area geometry.
        int radius = layout.radius();

        // Concentric guides from center to max.
        for (int ringValue : RADAR_RING_VALUES) {
            float ratio = mapRadarRatio(ringValue);
            boolean zeroRing = ringValue == 0;
            int ringColor = zeroRing ? COLOR_RADAR_ZERO_RING : COLOR_RADAR_GRID;
            // The zero ring is drawn with two passes and the others with one. Its outline is
            // traced twice in its translucent colour so it stands out from the grid.
            drawRadarRing(g, layout.centerX(), layout.centerY(), radius, axisCount, ratio, ringColor, zeroRing ? 2 : 1);
        }

        // Axis lines from center to each label.
        for (int i = 0; i < axisCount; i++) {
            double angle = axisAngle(i, axisCount);
            int axisX = layout.centerX() + Math.round((float) (Math.cos(angle) * radius));
            int axisY = layout.centerY() + Math.round((float) (Math.sin(angle) * radius));
            drawLine(g, layout.centerX(), layout.centerY(), axisX, axisY, COLOR_RADAR_AXIS);
        }

        // Precompute polygon vertices in screen space for safe-radius filled area.
        int[] dataX = new int[axisCount];
        int[] dataY = new int[axisCount];
        for (int i = 0; i < axisCount; i++) {
            float ratio = mapRadarRatio(entries[i].value());
            double angle = axisAngle(i, axisCount);
            dataX[i] = layout.centerX() + Math.round((float) (Math.cos(angle) * radius * ratio));
            dataY[i] = layout.centerY() + Math.round((float) (Math.sin(angle) * radius * ratio));
        }

        // Filled radar surface for current stat profile.
        fillRadarPolygon(g, layout.centerX(), layout.centerY(), dataX, dataY, COLOR_RADAR_SHAPE_FILL);

        // Stat polygon outline + points.
        for (int i = 0; i < axisCount; i++) {
            int next = (i + 1) % axisCount;
            drawLine(g, dataX[i], dataY[i], dataX[next], dataY[next], COLOR_RADAR_SHAPE);
            g.m_280509_(dataX[i] - RADAR_POINT_SIZE, dataY[i] - RADAR_POINT_SIZE, dataX[i] + RADAR_POINT_SIZE + 1, dataY[i] + RADAR_POINT_SIZE + 1, COLOR_RADAR_POINT);
        }

        // Axis text labels (short keys, e.g. HP/INT/AGI/STR/ADP).
        for (int i = 0; i < axisCount; i++) {
            Component shortLabel = ChimerifyLang.tr(entries[i].shortLabelKey());
            double angle = axisAngle(i, axisCount);
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            // Labels are split by the sine of the axis angle. With five axes at -90°, -18°, 54°,
            // 126° and 198°, axis 0 (sin -1) gets the top offset of 8, axes 2 and 3 (sin 0.81) get
            // the bottom offset of 9, and axes 1 and 4 (sin -0.31) get the side offset of 10.
            int labelOffset = sin < -0.55 ? RADAR_TOP_LABEL_OFFSET : sin > 0.55 ? RADAR_BOTTOM_LABEL_OFFSET : RADAR_SIDE_LABEL_OFFSET;
            int lx = layout.centerX() + Math.round((float) (cos * (radius + labelOffset)));
            int ly = layout.centerY() + Math.round((float) (sin * (radius + labelOffset)));
            int lw = f_96547_.m_92852_(shortLabel);

            // Anchor horizontally based on angle side to avoid clipping at radar borders.
            if (cos < -0.25) {
                // The cosine picks the horizontal anchor. Axes 3 and 4 (cos -0.59 and -0.95) are
                // right-aligned so the text grows away from the polygon. Axis 0 (cos 0) is
                // centred, and axes 1 and 2 (cos above 0.25) start at the anchor point.
                lx -= lw;
            } else if (Math.abs(cos) <= 0.25) {
                lx -= lw / 2;
            }

            // Keep vertical alignment around the vertex axis point.
            if (sin > 0.55) {
                // Bottom labels sit one pixel below the anchor. Top labels are lifted by a full
                // line height so they sit above it. Side labels are centred on it vertically.
                ly += 1;
            } else if (sin < -0.55) {
                ly -= f_96547_.f_92710_;
            } else {
                ly -= f_96547_.f_92710_ / 2;
            }

            // Final clamp to keep labels fully inside dedicated radar area.
            int minLabelX = layout.radarAreaX() + 3;
            // A label wider than the radar area leaves the upper bound below the lower one. The
            // bound is then pinned to the lower one, so the label starts 3 px inside the left
            // edge.
            int maxLabelX = layout.radarAreaX() + layout.radarAreaW() - lw - 3;
            if (maxLabelX < minLabelX) {
                maxLabelX = minLabelX;
            }
            lx = Mth.m_14045_(lx, minLabelX, maxLabelX);
            g.m_280430_(this.f_96547_, shortLabel, lx, ly, COLOR_RADAR_LABEL);
        }

        // Right textual column: full labels + signed values.
        // Measure the longest full label so the colons line up.
        int maxLabelWidth = 0;
        for (RadarStatEntry entry : entries) {
            maxLabelWidth = Math.max(maxLabelWidth, this.f_96547_.m_92852_(ChimerifyLang.tr(entry.fullLabelKey())));
        }

        // Rows are at least 11 px apart, even if the font is shorter than 9 px.
        int lineHeight = Math.max(this.f_96547_.f_92710_ + RADAR_STATS_LINE_GAP, STATS_LIST_LINE_HEIGHT);
        // The last row has no trailing gap. Five entries at an 11 px line height take 5 × 11 − 2 =
        // 53 px. In a 90 px stats area the list then starts (90 − 53) / 2 = 18 px down.
        int listHeight = entries.length * lineHeight - RADAR_STATS_LINE_GAP;
        int y = layout.statsAreaY() + Math.max(0, (layout.statsAreaH() - listHeight) / 2);
        int labelX = layout.statsAreaX() + 2;
        // The colon sits 3 px past the widest full label and the value 7 px after the colon, so
        // all colons and values share one column.
        int colonX = labelX + maxLabelWidth + 3;
        int valueX = colonX + 7;

        for (RadarStatEntry entry : entries) {
            Component fullLabel = ChimerifyLang.tr(entry.fullLabelKey());
            g.m_280430_(this.f_96547_, fullLabel, labelX, y, COLOR_TEXT_DIM);
            g.m_280488_(this.f_96547_, ":", colonX, y, COLOR_TEXT_DIM);
            g.m_280488_(this.f_96547_, formatSignedValue(entry.value()), valueX, y, colorForStatValue(entry.value()));
            y += lineHeight;
        }
    }

    /**
     * Returns polygon vertex angle with axis-0 pointing to the top (north).
     */
    private double axisAngle(int axisIndex, int axisCount) {
        // Axis i of n sits at -90° + i·360°/n. Screen y grows downward, so a rising index moves
        // clockwise. With five axes, that gives -90°, -18°, 54°, 126° and 198°.
        return -Math.PI / 2.0D + (2.0D * Math.PI * axisIndex / axisCount);
    }

    // ---
    // Data extraction and formatting helpers.
    // ---

    /**
     * Reads currently active loadout from capability and prepares both visual root preview
     * and analytic counts/stat totals.
     */
    private Snapshot readSnapshot() {
        Player player = Minecraft.m_91087_().f_91074_;
        // With no player or no capability, an empty snapshot is returned so the screen still
        // draws: zero counts, zero stats and no model.
        if (player == null) {
            return new Snapshot(null, 0, new PartCounts(), new ChimeraPartStatService.PartStatsTotals(0, 0, 0, 0, 0));
        }

        ChimerifyData data = player.getCapability(ChimerifyProvider.CHIMERA_DATA).orElse(null);
        if (data == null) {
            return new Snapshot(null, 0, new PartCounts(), new ChimeraPartStatService.PartStatsTotals(0, 0, 0, 0, 0));
        }

        Map<String, ChimerifyPart> active = data.getActiveChimera();
        // A null loadout is treated as empty, so the stat sum and the loops below always get a
        // map.
        if (active == null) {
            active = Collections.emptyMap();
        }

        ChimeraPartStatService.PartStatsTotals totals = ChimeraPartStatService.sumLoadoutStats(active);

        PartCounts counts = new PartCounts();
        // A single identity map is shared across all map values. A part reachable from two loadout
        // entries, or through a cycle, is counted once. Equal but distinct part objects are each
        // counted.
        IdentityHashMap<ChimerifyPart, Boolean> visited = new IdentityHashMap<>();
        for (ChimerifyPart root : active.values()) {
            accumulatePartStats(root, counts, visited);
        }

        // If no root body is resolved, the preview uses whichever non-null part the map yields
        // first. An empty or all-null map leaves it null, and the panel shows the "no active"
        // text.
        ChimerifyPart rootBody = ChimeraPartResolvers.resolveRootBody(active);
        if (rootBody == null) {
            for (ChimerifyPart candidate : active.values()) {
                if (candidate != null) {
                    rootBody = candidate;
                    break;
                }
            }
        }

        // Negative biomass is shown as 0.
        return new Snapshot(rootBody, Math.max(0, data.getBiomass()), counts, totals);
    }

    /**
     * Prepares render-ready labels/values from raw snapshot.
     */
    private DisplayData prepareDisplayData(Snapshot snapshot) {
        // A null snapshot gives zero counts, biomass "0" and all-zero radar values.
        PartCounts counts = snapshot != null ? snapshot.counts() : new PartCounts();

        RawRadarValues rawRadar = resolveRawRadarValues(snapshot);

        return new DisplayData(formatBiomassValue(snapshot != null ? snapshot.biomass() : 0), counts.totalParts, counts.heads, counts.bodies, counts.limbs, counts.legs, createRadarEntries(rawRadar));
    }

    private RawRadarValues resolveRawRadarValues(Snapshot snapshot) {
        ChimeraPartStatService.PartStatsTotals totals = snapshot != null ? snapshot.stats() : new ChimeraPartStatService.PartStatsTotals(0, 0, 0, 0, 0);
        return new RawRadarValues(totals.health(), totals.intellect(), totals.agility(), totals.strength(), totals.adaptivity());
    }

    private RadarStatEntry[] createRadarEntries(RawRadarValues rawRadar) {
        // Array order is axis order. HP is axis 0 at the top, and INT, AGI, STR and ADP follow
        // clockwise. Reordering this array rotates the chart and reorders the text list.
        return new RadarStatEntry[]{new RadarStatEntry("character_stats.radar.short.hp", "stats.health", rawRadar.health()), new RadarStatEntry("character_stats.radar.short.int", "stats.intellect", rawRadar.intellect()), new RadarStatEntry("character_stats.radar.short.agi", "stats.agility", rawRadar.agility()), new RadarStatEntry("character_stats.radar.short.str", "stats.strength", rawRadar.strength()), new RadarStatEntry("character_stats.radar.short.adp", "stats.adaptivity", rawRadar.adaptivity())};
    }

    /**
     * Maps a signed stat value to radar ratio.
     * Negative range [-20, 0] is compressed into [0, zeroRatio], non-negative range [0, 100] is mapped to [zeroRatio, 1].
     */
    private float mapRadarRatio(int rawValue) {
        // The piecewise mapping uses RADAR_MIN_VALUE, RADAR_MAX_VALUE and RADAR_ZERO_RADIUS. For
        // values from -20 to 100: -20 gives 0, -10 gives 0.20, 0 gives 0.40, 50 gives 0.70 and 100
        // gives 1.0. The negative band is only 20 wide, so each negative point moves the vertex
        // further than each positive point does.
        float value = Mth.m_14045_(rawValue, RADAR_MIN_VALUE, RADAR_MAX_VALUE);
        if (value <= 0.0F) {
            // This divides by the width of the negative band (20). For example, -5 gives t = 0.75
            // and a ratio of 0.30.
            float t = (value - RADAR_MIN_VALUE) / (float) (0 - RADAR_MIN_VALUE);
            return Mth.m_14036_(t * RADAR_ZERO_RADIUS, 0.0F, RADAR_ZERO_RADIUS);
        }

        // For example, 25 gives t = 0.25 and a ratio of 0.40 + 0.25 × 0.60 = 0.55.
        float t = value / (float) RADAR_MAX_VALUE;
        return Mth.m_14036_(RADAR_ZERO_RADIUS + t * (1.0F - RADAR_ZERO_RADIUS), RADAR_ZERO_RADIUS, 1.0F);
    }

    /**
     * Formats stat values with explicit signs:
     * - positive and zero: +N
     * - negative: -N (already encoded by integer sign)
     */
    private String formatSignedValue(int value) {
        if (value >= 0) {
            // Zero is shown as "+0", although colorForStatValue gives it the dim colour rather
            // than the accent.
            return "+" + value;
        }
        return Integer.toString(value);
    }

    private int colorForStatValue(int value) {
        if (value > 0) {
            return COLOR_ACCENT;
        }
        if (value < 0) {
            return COLOR_NEGATIVE;
        }
        return COLOR_TEXT_DIM;
    }

    // ---
    // Biomass readability helpers.
    // ---

    /**
     * Formats biomass using compact notation only for very large values.
     * Keeps common ranges readable with separators (for example "12,345").
     */
    private String formatBiomassValue(int value) {
        // Compact notation starts at one million. Below that, the full grouped number is shown.
        if (value >= 1_000_000) {
            return formatCompactNumber(value);
        }
        return formatGroupedNumber(value);
    }

    private String formatGroupedNumber(int value) {
        // Locale.ROOT fixes the grouping to commas whatever the client locale is, so 12345 becomes
        // "12,345".
        return String.format(Locale.ROOT, "%,d", Math.max(0, value));
    }

    /**
     * Formats large values using SI suffixes:
     * 1 234 -> 1.23K, 12 345 -> 12.3K, 123 456 -> 123K, 1 234 567 -> 1.23M.
     */
    private String formatCompactNumber(int value) {
        int normalized = Math.max(0, value);
        if (normalized < 1000) {
            return Integer.toString(normalized);
        }

        String[] suffixes = {"K", "M", "B", "T"};
        double scaled = normalized;
        int suffixIndex = -1;

        // Division stops at the T suffix. Within int range, the largest result is 2,147,483,647 →
        // 2.15B.
        while (scaled >= 1000.0D && suffixIndex < suffixes.length - 1) {
            scaled /= 1000.0D;
            suffixIndex++;
        }

        if (suffixIndex < 0) {
            return Integer.toString(normalized);
        }

        // Decimals shrink as the integer part grows, keeping three significant digits: 1,234,567 →
        // 1.23M, 12,345,678 → 12.3M, 123,456,789 → 123M.
        if (scaled >= 100.0D) {
            return String.format(Locale.ROOT, "%.0f%s", scaled, suffixes[suffixIndex]);
        }
        if (scaled >= 10.0D) {
            return String.format(Locale.ROOT, "%.1f%s", scaled, suffixes[suffixIndex]);
        }
        return String.format(Locale.ROOT, "%.2f%s", scaled, suffixes[suffixIndex]);
    }

    // ---
    // Part tree counters with standard 4-slot logic.
    // ---
    private void accumulatePartStats(ChimerifyPart part, PartCounts counts, IdentityHashMap<ChimerifyPart, Boolean> visited) {
        if (part == null || counts == null || visited == null) {
            return;
        }
        // Adding to the map before recursing stops both revisits and infinite loops on cyclic
        // child links.
        if (visited.put(part, Boolean.TRUE) != null) {
            return;
        }

        counts.totalParts++;
        CanonicalPartSlot slot = part.getCanonicalSlot();
        // The canonical slot wins over the category. A slot value not listed below adds only to
        // totalParts. A null or UNKNOWN slot falls back to the category, and a null category
        // counts as a limb.
        if (slot == CanonicalPartSlot.HEAD) {
            counts.heads++;
        } else if (slot == CanonicalPartSlot.BODY) {
            counts.bodies++;
        } else if (slot == CanonicalPartSlot.LEG) {
            counts.legs++;
        } else if (slot == CanonicalPartSlot.LIMB || slot == CanonicalPartSlot.UNKNOWN || slot == null) {
            // Limb/unknown slots fall back to the part category; everything else counts as a limb.
            ChimerifyPart.PartCategory category = part.getPartCategory();
            if (category == ChimerifyPart.PartCategory.HEAD) {
                counts.heads++;
            } else if (category == ChimerifyPart.PartCategory.BODY) {
                counts.bodies++;
            } else {
                counts.limbs++;
            }
        }

        if (part.children == null || part.children.isEmpty()) {
            return;
        }
        for (ChimerifyPart child : part.children.values()) {
            accumulatePartStats(child, counts, visited);
        }
    }

    // ---
    // Dynamic 3D-preview bounds calculator.
    // ---
    private PreviewBounds computeTreeBounds(ChimerifyPart rootPart, PartTreeRenderer.TransformMode mode) {
        PreviewBounds bounds = new PreviewBounds();
        // The walk starts from an identity matrix, so the root's own pivot and rotation are not
        // applied. Only child transforms are applied.
        collectBoundsRecursive(rootPart, new Matrix4f(), mode, bounds, new IdentityHashMap<>());

        // Safety net: avoid invalid infinite bounds when tree has no cube geometry.
        if (!bounds.isValid()) {
            // With no cubes, the bounds stay at +∞/−∞ and fail isValid. An 8-unit cube around the
            // origin is used instead, giving spans of 8.
            bounds.include(-4.0F, -4.0F, -4.0F);
            bounds.include(4.0F, 4.0F, 4.0F);
        }

        return bounds;
    }

    /**
     * Walks the part hierarchy applying each child's pivot and rotation,
     * then transforms all cube corners into world-space and accumulates AABB.
     */
    private void collectBoundsRecursive(ChimerifyPart part, Matrix4f parentMatrix, PartTreeRenderer.TransformMode mode, PreviewBounds out, IdentityHashMap<ChimerifyPart, Boolean> visited) {
        // The visited map guards against cycles here as it does in the counting walk.
        if (part == null || out == null || visited.put(part, Boolean.TRUE) != null) {
            return;
        }

        if (part.cubes != null) {
            for (ChimerifyPart.CubeDefinition cube : part.cubes) {
                if (cube == null) continue;
                includeCubeCorners(parentMatrix, cube, out);
            }
        }

        if (part.children == null || part.children.isEmpty()) {
            return;
        }

        for (ChimerifyPart child : part.children.values()) {
            if (child == null) continue;

            // BASE mode reads the stored base pivot and rotation. Any other mode uses the final
            // getters, so bounds follow whatever pose the mode selects.
            float px = mode == PartTreeRenderer.TransformMode.BASE ? child.basePivotX : child.getFinalPivotX();
            float py = mode == PartTreeRenderer.TransformMode.BASE ? child.basePivotY : child.getFinalPivotY();
            float pz = mode == PartTreeRenderer.TransformMode.BASE ? child.basePivotZ : child.getFinalPivotZ();

            float rx = mode == PartTreeRenderer.TransformMode.BASE ? child.baseRotX : child.getFinalRotX();
            float ry = mode == PartTreeRenderer.TransformMode.BASE ? child.baseRotY : child.getFinalRotY();
            float rz = mode == PartTreeRenderer.TransformMode.BASE ? child.baseRotZ : child.getFinalRotZ();

            Matrix4f next = new Matrix4f(parentMatrix);
            // The translation to the child's pivot comes before the rotation, so the child's cubes
            // rotate around that pivot rather than around the parent origin.
            next.translate(px, py, pz);
            RigTransforms.applyPartRotation(next, rx, ry, rz);
            collectBoundsRecursive(child, next, mode, out, visited);
        }
    }

    /**
     * Transforms cube AABB corners by the current matrix and updates world AABB.
     */
    private void includeCubeCorners(Matrix4f matrix, ChimerifyPart.CubeDefinition cube, PreviewBounds out) {
        float x0 = cube.originX;
        float y0 = cube.originY;
        float z0 = cube.originZ;
        float x1 = cube.originX + cube.sizeX;
        float y1 = cube.originY + cube.sizeY;
        float z1 = cube.originZ + cube.sizeZ;

        // All eight corners are transformed because after rotation any corner can be the extreme
        // one. Negative cube sizes still work because include takes the min and max.
        includePoint(matrix, x0, y0, z0, out);
        includePoint(matrix, x1, y0, z0, out);
        includePoint(matrix, x0, y1, z0, out);
        includePoint(matrix, x1, y1, z0, out);
        includePoint(matrix, x0, y0, z1, out);
        includePoint(matrix, x1, y0, z1, out);
        includePoint(matrix, x0, y1, z1, out);
        includePoint(matrix, x1, y1, z1, out);
    }

    private void includePoint(Matrix4f matrix, float x, float y, float z, PreviewBounds out) {
        Vector3f p = new Vector3f(x, y, z);
        matrix.transformPosition(p);
        out.include(p.x, p.y, p.z);
    }

    // ---
    // Radar drawing helpers.
    // ---

    /**
     * Draws one guide ring at the given ratio across all radar axes.
     */
    private void drawRadarRing(GuiGraphics g, int centerX, int centerY, int radius, int axisCount, float ratio, int color, int passCount) {
        for (int pass = 0; pass < passCount; pass++) {
            // Integer.MIN_VALUE marks that no previous vertex exists yet, so the first vertex
            // draws no segment. The closing segment from the last vertex back to the first is
            // added after the loop. With one axis, it is a single pixel.
            int prevX = Integer.MIN_VALUE;
            int prevY = Integer.MIN_VALUE;
            int firstX = 0;
            int firstY = 0;

            for (int i = 0; i < axisCount; i++) {
                double angle = axisAngle(i, axisCount);
                int x = centerX + Math.round((float) (Math.cos(angle) * radius * ratio));
                int y = centerY + Math.round((float) (Math.sin(angle) * radius * ratio));

                if (i == 0) {
                    firstX = x;
                    firstY = y;
                }

                if (prevX != Integer.MIN_VALUE) {
                    drawLine(g, prevX, prevY, x, y, color);
                }
                prevX = x;
                prevY = y;
            }

            drawLine(g, prevX, prevY, firstX, firstY, color);
        }
    }

    /**
     * Fills radar polygon by triangulating from center to each radar edge.
     * This gives robust fill behavior even with concave data shapes.
     */
    private void fillRadarPolygon(GuiGraphics g, int centerX, int centerY, int[] x, int[] y, int argb) {
        // A triangle fan needs at least three vertices and matching x/y arrays. Anything shorter
        // is skipped rather than drawn partially.
        if (x == null || y == null || x.length != y.length || x.length < 3) {
            return;
        }

        // The ARGB int is split into 0–1 floats. For the shape fill 0x8C67D6FF, alpha is 140/255 ≈
        // 0.55.
        float a = ((argb >>> 24) & 0xFF) / 255.0F;
        float r = ((argb >>> 16) & 0xFF) / 255.0F;
        float gr = ((argb >>> 8) & 0xFF) / 255.0F;
        float b = (argb & 0xFF) / 255.0F;

        PoseStack pose = g.m_280168_();
        Matrix4f matrix = pose.m_85850_().m_252922_();

        // Blending is switched on so the fill's alpha shows the grid underneath. It is switched
        // off again after the draw.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);

        // Each triangle is centre, vertex i, vertex i+1, wrapping at the end. Every data vertex
        // lies on its own axis ray at a ratio ≥ 0, so the fan covers the shape even when it is
        // concave. A value of -20 puts its vertex on the centre, giving two empty triangles.
        for (int i = 0; i < x.length; i++) {
            int next = (i + 1) % x.length;
            buffer.m_252986_(matrix, centerX, centerY, 0.0F).m_85950_(r, gr, b, a).m_5752_();
            buffer.m_252986_(matrix, x[i], y[i], 0.0F).m_85950_(r, gr, b, a).m_5752_();
            buffer.m_252986_(matrix, x[next], y[next], 0.0F).m_85950_(r, gr, b, a).m_5752_();
        }

        tesselator.m_85914_();
        RenderSystem.disableBlend();
    }

    /**
     * Simple Bresenham line primitive rendered as 1px filled fragments.
     */
    private void drawLine(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        // Bresenham stepping with dy kept negative: err starts at dx + dy, and e2 = 2·err decides
        // whether to step x, y or both. Both endpoints are drawn, so a zero-length line still
        // fills one pixel.
        int dx = Math.abs(x1 - x0);
        int sx = x0 < x1 ? 1 : -1;
        int dy = -Math.abs(y1 - y0);
        int sy = y0 < y1 ? 1 : -1;
        int err = dx + dy;
        int cx = x0;
        int cy = y0;

        // The loop only ends when (cx, cy) reaches (x1, y1). The sx/sy steps always move toward
        // the target, so it terminates for any pair of int endpoints.
        while (true) {
            g.m_280509_(cx, cy, cx + 1, cy + 1, color);
            if (cx == x1 && cy == y1) {
                break;
            }

            int e2 = err << 1;
            if (e2 >= dy) {
                err += dy;
                cx += sx;
            }
            if (e2 <= dx) {
                err += dx;
                cy += sy;
            }
        }
    }

    // ---
    // Layout recalculation.
    // ---
    private void recalculateLayout() {
        // The panel is centred on the screen. For example, a width of 480 gives panelX = (480 −
        // 440) / 2 = 20.
        panelX = (this.f_96543_ - PANEL_WIDTH) / 2;
        panelY = (this.f_96544_ - PANEL_HEIGHT) / 2;

        modelX = panelX + PANEL_INNER_PADDING;
        modelY = panelY + PANEL_CONTENT_TOP_OFFSET;
        modelW = MODEL_PANEL_WIDTH;
        // The model card height is 236 − (24 + 22) = 190 px.
        modelH = PANEL_HEIGHT - (PANEL_CONTENT_TOP_OFFSET + PANEL_CONTENT_BOTTOM_MARGIN);

        int rightX = modelX + modelW + PANEL_COLUMN_GAP;
        int rightY = modelY;
        // The right column width is 440 − 10 − 186 − 10 − 10 = 224 px.
        int rightW = panelX + PANEL_WIDTH - PANEL_INNER_PADDING - rightX;
        int rightH = modelH;

        summaryX = rightX;
        summaryY = rightY;
        summaryW = rightW;
        // With the fixed 190 px card height, this is round(64.6) = 65, inside the 64–68 bounds
        // passed next.
        int desiredSummary = Math.round(rightH * 0.34F);
        summaryH = Mth.m_14045_(desiredSummary, SUMMARY_HEIGHT_MIN, SUMMARY_HEIGHT_MAX);

        radarX = rightX;
        // The radar card starts 8 px below the summary. With a 65 px summary, that is 73 px into
        // the column, leaving 190 − 73 = 117 px. This is above the 90 px minimum.
        radarY = summaryY + summaryH + PANEL_SECTION_GAP;
        radarW = rightW;
        radarH = Math.max(RADAR_MIN_HEIGHT, rightY + rightH - radarY);
    }

    /**
     * Builds dedicated model panel blocks:
     * header (title), center preview block, footer (interaction hint).
     */
    private ModelPanelLayout buildModelPanelLayout() {
        int headerY = modelY + 1;
        int headerH = MODEL_HEADER_HEIGHT;
        int footerH = MODEL_FOOTER_HEIGHT;
        int footerY = modelY + modelH - footerH;

        int previewX = modelX + MODEL_CONTENT_PADDING;
        int previewY = headerY + headerH;
        // The preview width is 186 − 16 = 170. After the usable-area padding in renderModelPanel,
        // that leaves 150 px.
        int previewW = Math.max(32, modelW - MODEL_CONTENT_PADDING * 2);
        int previewBottom = footerY - MODEL_CONTENT_PADDING;
        // The preview runs from 17 px below the card top to 8 px above the 16 px footer: 166 − 17
        // = 149 px. The 40 px floor only applies to smaller cards.
        int previewH = Math.max(40, previewBottom - previewY);

        int centerX = previewX + previewW / 2;
        int centerY = previewY + previewH / 2;

        return new ModelPanelLayout(headerY, headerH, previewX, previewY, previewW, previewH, footerY, footerH, centerX, centerY);
    }

    /**
     * Builds radar panel layout so the axes stay in one dedicated zone,
     * while the textual statistics are rendered in a separate column.
     */
    private RadarPanelLayout buildRadarPanelLayout() {
        int headerY = radarY + 1;
        int headerH = RADAR_HEADER_HEIGHT;

        int contentX = radarX + RADAR_CONTENT_PADDING;
        int contentY = headerY + headerH + RADAR_CONTENT_TOP_GAP;
        int contentW = Math.max(80, radarW - RADAR_CONTENT_PADDING * 2);
        int contentBottom = radarY + radarH - RADAR_CONTENT_PADDING;
        int contentH = Math.max(44, contentBottom - contentY);

        // Enlarge radar area first (visual priority), while keeping dedicated safe-space for side labels.
        int radarAreaX = contentX;
        int radarAreaY = contentY;
        int radarAreaW = Math.round(contentW * RADAR_AREA_RATIO);
        // In the 224 px column, contentW is 208. The ratio gives round(208 × 0.59) = 123, but the
        // upper bound is max(96, 208 − 100 − 12) = 96, the same as the minimum. The stats column
        // then starts 108 px in, with exactly 100 px left.
        int radarAreaWMax = Math.max(RADAR_AREA_MIN_WIDTH, contentW - RADAR_STATS_MIN_WIDTH - RADAR_SPLIT_GAP);
        radarAreaW = Mth.m_14045_(radarAreaW, RADAR_AREA_MIN_WIDTH, radarAreaWMax);
        int radarAreaH = contentH;

        int statsAreaX = radarAreaX + radarAreaW + RADAR_SPLIT_GAP;
        int statsAreaY = contentY;
        int statsAreaW = Math.max(RADAR_STATS_MIN_WIDTH, (contentX + contentW) - statsAreaX);
        int statsAreaH = contentH;

        int safeX = radarAreaX + RADAR_LABEL_LEFT_PADDING;
        int safeY = radarAreaY + RADAR_LABEL_TOP_PADDING;
        int safeW = Math.max(32, radarAreaW - RADAR_LABEL_LEFT_PADDING - RADAR_LABEL_RIGHT_PADDING);
        int safeH = Math.max(32, radarAreaH - RADAR_LABEL_TOP_PADDING - RADAR_LABEL_BOTTOM_PADDING);

        // With a 96 × 90 radar area, the safe box is 72 × 64, so the radius is min(36, 32) − 5 =
        // 27. The radius never drops below 14, even if that overflows the safe box.
        int radius = Math.max(14, Math.min(safeW / 2, safeH / 2) - RADAR_RADIUS_PADDING);
        int centerX = safeX + safeW / 2;
        // The downward bias is bounded so the full circle stays inside the safe box. With safeH 64
        // and radius 27, the raw centre 41 px down is passed with bounds of 27 and 37.
        int rawCenterY = safeY + safeH / 2 + RADAR_CENTER_Y_BIAS;
        int minCenterY = safeY + radius;
        int maxCenterY = safeY + safeH - radius;
        // If the radius exceeds half the safe height, the bounds cross. The upper bound is then
        // raised to the lower one so the call gets an ordered range.
        if (maxCenterY < minCenterY) {
            maxCenterY = minCenterY;
        }
        int centerY = Mth.m_14045_(rawCenterY, minCenterY, maxCenterY);

        return new RadarPanelLayout(headerY, headerH, contentX, contentY, contentW, contentH, radarAreaX, radarAreaY, radarAreaW, radarAreaH, statsAreaX, statsAreaY, statsAreaW, statsAreaH, centerX, centerY, radius);
    }

    private boolean isInModelArea(double mx, double my) {
        return mx >= modelX && mx <= (modelX + modelW) && my >= modelY && my <= (modelY + modelH);
    }

    /**
     * These fields are mutable because one instance is incremented throughout the recursive walk.
     */
    private static final class PartCounts {
        int totalParts;
        int heads;
        int bodies;
        int limbs;
        int legs;
    }

    /**
     * rootPart may be null. biomass is already at least 0 when built by readSnapshot.
     */
    private record Snapshot(ChimerifyPart rootPart, int biomass, PartCounts counts,
                            ChimeraPartStatService.PartStatsTotals stats) {
    }

    private record DisplayData(String formattedBiomass, int totalParts, int heads, int bodies, int limbs, int legs,
                               RadarStatEntry[] radarEntries) {
    }

    /**
     * Raw loadout totals extracted from capability-backed parts.
     */
    private record RawRadarValues(int health, int intellect, int agility, int strength, int adaptivity) {
    }

    /**
     * Resolved radar entry for a single axis.
     */
    private record RadarStatEntry(String shortLabelKey, String fullLabelKey, int value) {
    }

    /**
     * Left panel block metrics.
     */
    private record ModelPanelLayout(int headerY, int headerH, int previewX, int previewY, int previewW, int previewH,
                                    int footerY, int footerH, int centerX, int centerY) {
    }

    /**
     * Radar panel block metrics.
     */
    private record RadarPanelLayout(int headerY, int headerH, int contentX, int contentY, int contentW, int contentH,
                                    int radarAreaX, int radarAreaY, int radarAreaW, int radarAreaH, int statsAreaX,
                                    int statsAreaY, int statsAreaW, int statsAreaH, int centerX, int centerY,
                                    int radius) {
    }

    /**
     * Simple mutable world-space AABB accumulator for preview scaling.
     */
    private static final class PreviewBounds {
        /**
         * Starting at +∞/−∞ makes the first include set both min and max. isValid stays false
         * until at least one point is added.
         */
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;

        void include(float x, float y, float z) {
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            minZ = Math.min(minZ, z);

            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            maxZ = Math.max(maxZ, z);
        }

        boolean isValid() {
            return minX <= maxX && minY <= maxY && minZ <= maxZ;
        }
    }
}
