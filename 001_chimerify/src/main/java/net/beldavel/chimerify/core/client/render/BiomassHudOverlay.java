/*
 * Draws the client HUD for a player's chimera data: an incubation progress bar with a countdown
 * and distance readout, a biomass panel in the bottom-right corner with "+N" gain toasts, and a
 * full-screen pulsing tint after digestion danger events. OVERLAY runs each frame, reads the
 * capability and hands it to renderChimerifyHud, which renders incubation, updates biomass
 * tracking, draws the panel and finally the tint. All state is static and shared. tick() counts
 * down the pop, danger and toast timers, while the render path compares biomass readings, enqueues
 * toasts and reads the timers. Incubation progress is extrapolated locally from the wall clock
 * between server updates.
 */
package net.beldavel.chimerify.core.client.render;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.beldavel.chimerify.core.client.screen.CharacterStatsScreen;
import net.beldavel.chimerify.core.client.screen.editor.EditorScreen;
import net.beldavel.chimerify.core.data.IncubatingEntry;
import net.beldavel.chimerify.core.localization.ChimerifyLang;
import net.beldavel.chimerify.core.player.capability.ChimerifyData;
import net.beldavel.chimerify.core.player.capability.ChimerifyProvider;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

@OnlyIn(Dist.CLIENT)
public class BiomassHudOverlay {

    /**
     * While positive, the panel's top edge and value text use green highlight colors; tick()
     * counts it down from POP_TOTAL.
     */
    private static int popTicks = 0;
    private static final int POP_TOTAL = 10;
    /**
     * The incubation bar sits INCUBATION_BAR_GAP pixels above screenHeight minus this offset.
     */
    private static final int DISPLAY_MESSAGE_Y_OFFSET = 68;

    private static final int BIOMASS_PANEL_MIN_WIDTH = 86;
    private static final int BIOMASS_PANEL_HEIGHT = 28;
    private static final int BIOMASS_PANEL_MARGIN = 8;
    /**
     * Once more than this many toasts are queued, the oldest is dropped.
     */
    private static final int TOAST_MAX = 8;
    /**
     * The first toast of an empty queue waits 24 ticks, each later one waits 8 ticks after its
     * predecessor is removed, and the head descends for 20 ticks.
     */
    private static final int TOAST_WAIT_FIRST_TICKS = 24;
    private static final int TOAST_WAIT_NEXT_TICKS = 8;
    private static final int TOAST_DESCEND_TICKS = 20;
    private static final float TOAST_DESCEND_DISTANCE = 18.0F;
    private static final int DANGER_REWIND_TICKS = 22;
    private static final int DANGER_COLLAPSE_TICKS = 40;
    private static final int DANGER_REWIND_MAX_ALPHA = 120;
    private static final int DANGER_COLLAPSE_MAX_ALPHA = 190;
    private static final int DANGER_TINT_RGB = 0xB84679;

    private static final int INCUBATION_BAR_WIDTH = 220;
    private static final int INCUBATION_BAR_HEIGHT = 8;
    private static final int INCUBATION_BAR_GAP = 34;
    private static final int INCUBATION_BORDER = 0xFF3A3A5C;
    private static final int INCUBATION_BG = 0xCC101420;
    private static final int INCUBATION_FILL = 0xFF5D9EFF;
    private static final int INCUBATION_DONE_FILL = 0xFFFFD86B;
    private static final int INCUBATION_TEXT = 0xFFE8EBFF;
    private static final int INCUBATION_WARNING = 0xFFFF6B6B;
    private static final int INCUBATION_META = 0xFFBFD2FF;
    private static final int INCUBATION_META_DANGER = 0xFFFFB86A;

    /**
     * Baseline for client-side incubation prediction; a server value of -1 means nothing has been
     * seen yet.
     */
    private static String trackedIncubationKey = "";
    private static long trackedServerAccumulatedMs = -1L;
    private static long trackedClientBaseAccumulatedMs = 0L;
    private static long trackedClientBaseAtMs = 0L;
    private static long trackedRequiredMs = 1L;

    private static UUID trackedPlayerUuid = null;
    /**
     * A value of -1 means there is no baseline, so the next reading is stored without producing a
     * toast.
     */
    private static int observedBiomass = -1;
    private static int toastReleaseCooldownTicks = 0;
    /**
     * Ordered oldest first; only index 0 can be descending, and the others wait with descendTicks
     * -1.
     */
    private static final List<BiomassGainToast> gainToasts = new ArrayList<>();
    private static int dangerTicksRemaining = 0;
    /**
     * Kept at 1 or more because the danger overlay divides by it.
     */
    private static int dangerTicksTotal = 1;
    private static int dangerMaxAlpha = 0;

    /**
     * With no player, all biomass state is reset so a later join takes a fresh baseline instead of
     * toasting the whole biomass. The options flag and the two screens only skip drawing, while
     * tick() keeps running the timers.
     */
    public static final IGuiOverlay OVERLAY = (gui, guiGraphics, partialTick, screenWidth, screenHeight) -> {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) {
            resetBiomassHudState();
            return;
        }
        if (minecraft.f_91066_.f_92062_) return;
        if (minecraft.f_91080_ instanceof EditorScreen || minecraft.f_91080_ instanceof CharacterStatsScreen) return;

        minecraft.f_91074_.getCapability(ChimerifyProvider.CHIMERA_DATA).ifPresent(data ->
                renderChimerifyHud(minecraft, guiGraphics, screenWidth, screenHeight, (ChimerifyData) data));
    };

    /**
     * The amount is ignored; only the highlight timer restarts.
     */
    public static void triggerPop(int amount) {
        popTicks = POP_TOTAL;
    }

    /**
     * A rewind never weakens a running collapse: it only extends the remaining ticks and keeps the
     * collapse total and alpha. For example, a collapse with 10 ticks left becomes 22 left out of
     * 40, so the fade resumes at 22/40 life. In all other cases the timer restarts with the new
     * strength.
     */
    public static void triggerDigestionDanger(boolean collapse) {
        int totalTicks = collapse ? DANGER_COLLAPSE_TICKS : DANGER_REWIND_TICKS;
        int maxAlpha = collapse ? DANGER_COLLAPSE_MAX_ALPHA : DANGER_REWIND_MAX_ALPHA;
        if (dangerTicksRemaining > 0 && !collapse && maxAlpha < dangerMaxAlpha) {
            dangerTicksRemaining = Math.max(dangerTicksRemaining, totalTicks);
            return;
        }
        dangerTicksRemaining = totalTicks;
        dangerTicksTotal = totalTicks;
        dangerMaxAlpha = maxAlpha;
    }

    /**
     * The head toast waits at -1 until the cooldown reaches zero, which happens on the same call
     * that decrements it. After release it advances one step per call and is removed once it
     * passes 20, on the 21st call, and the next toast then waits 8 ticks.
     */
    public static void tick() {
        if (popTicks > 0) popTicks--;
        if (dangerTicksRemaining > 0) dangerTicksRemaining--;
        if (toastReleaseCooldownTicks > 0) toastReleaseCooldownTicks--;
        if (gainToasts.isEmpty()) return;

        BiomassGainToast head = gainToasts.get(0);
        if (head.descendTicks < 0) {
            if (toastReleaseCooldownTicks <= 0) {
                head.descendTicks = 0;
            }
            return;
        }

        head.descendTicks++;
        if (head.descendTicks > TOAST_DESCEND_TICKS) {
            gainToasts.remove(0);
            if (!gainToasts.isEmpty()) {
                toastReleaseCooldownTicks = TOAST_WAIT_NEXT_TICKS;
            }
        }
    }

    /**
     * Runs every frame from rendering, so gains are detected by comparing against the last
     * reading. Switching player re-baselines without a toast. For example, going from 10 to 15
     * queues "+5" and restarts the pop.
     */
    private static void updateBiomassAnimationState(UUID playerUuid, int actualBiomass) {
        if (playerUuid == null) {
            resetBiomassHudState();
            return;
        }

        if (trackedPlayerUuid == null || !trackedPlayerUuid.equals(playerUuid)) {
            trackedPlayerUuid = playerUuid;
            observedBiomass = actualBiomass;
            gainToasts.clear();
            toastReleaseCooldownTicks = 0;
            return;
        }

        // Re-baselines instead of toasting when the stored reading is negative.
        if (observedBiomass < 0) {
            observedBiomass = actualBiomass;
            gainToasts.clear();
            toastReleaseCooldownTicks = 0;
            return;
        }

        if (actualBiomass > observedBiomass) {
            int delta = actualBiomass - observedBiomass;
            enqueueGain(delta);
            popTicks = POP_TOTAL;
        } else if (actualBiomass < observedBiomass) {
            // Consumption/reset: clear any pending additive visuals so next gain starts clean.
            gainToasts.clear();
            toastReleaseCooldownTicks = 0;
        }
        observedBiomass = actualBiomass;
    }

    /**
     * A first toast after an empty queue starts the long wait. The overflow removal drops index 0,
     * which can be the toast that is currently descending.
     */
    private static void enqueueGain(int delta) {
        if (delta <= 0) return;
        boolean wasEmpty = gainToasts.isEmpty();
        gainToasts.add(new BiomassGainToast(delta));
        if (gainToasts.size() > TOAST_MAX) {
            gainToasts.remove(0);
        }
        if (wasEmpty) {
            toastReleaseCooldownTicks = TOAST_WAIT_FIRST_TICKS;
        }
    }

    /**
     * Leaves popTicks and the incubation tracking untouched.
     */
    private static void resetBiomassHudState() {
        trackedPlayerUuid = null;
        observedBiomass = -1;
        toastReleaseCooldownTicks = 0;
        gainToasts.clear();
        dangerTicksRemaining = 0;
        dangerTicksTotal = 1;
        dangerMaxAlpha = 0;
    }

    /**
     * The panel width fits the wider of title and value plus 18 px of padding, with a minimum of
     * 86, so a 100 px value gives 118. The panel is anchored bottom-right with an 8 px margin, and
     * negative biomass shows as 0.
     */
    private static void renderBiomassHud(Minecraft minecraft, GuiGraphics guiGraphics, int screenWidth, int screenHeight, int currentBiomass) {
        Font font = minecraft.f_91062_;
        int biomassValue = Math.max(0, currentBiomass);
        String title = ChimerifyLang.tr("hud.biomass").getString();
        String valueText = Integer.toString(biomassValue);
        int panelW = Math.max(BIOMASS_PANEL_MIN_WIDTH, Math.max(font.m_92895_(title), font.m_92895_(valueText)) + 18);
        int panelH = BIOMASS_PANEL_HEIGHT;
        int panelX = screenWidth - panelW - BIOMASS_PANEL_MARGIN;
        int panelY = screenHeight - panelH - BIOMASS_PANEL_MARGIN;

        guiGraphics.m_280509_(panelX - 1, panelY - 1, panelX + panelW + 1, panelY + panelH + 1, 0xCC202B42);
        guiGraphics.m_280509_(panelX, panelY, panelX + panelW, panelY + panelH, 0xAA101827);
        // One-pixel accent line along the top edge that flashes green during a pop.
        guiGraphics.m_280509_(panelX, panelY, panelX + panelW, panelY + 1, popTicks > 0 ? 0xFF78F090 : 0xFF6A7FAE);
        int titleColor = 0xFFBFD0EA;
        int valueColor = popTicks > 0 ? 0xFF95FF95 : 0xFFF2F6FF;
        int titleX = panelX + 6;
        int titleY = panelY + 4;
        // Value text is right-aligned 6 px in from the edge and sits 4 px above the bottom.
        int valueX = panelX + panelW - 6 - font.m_92895_(valueText);
        int valueY = panelY + panelH - font.f_92710_ - 4;

        guiGraphics.m_280056_(font, title, titleX, titleY, titleColor, true);
        guiGraphics.m_280056_(font, valueText, valueX, valueY, valueColor, true);

        // Toasts stack upward from 3 px above the panel, and the head sinks toward the title line.
        renderGainToasts(guiGraphics, font, screenWidth, panelY - 3, titleY);
    }

    /**
     * Alpha is max times life^0.55 times a pulse between 0.35 and 1, with the pulse period about
     * 408 ms. For example, a collapse with 20 of 40 ticks left has life 0.5 and envelope ≈0.683,
     * giving ≈130 at the pulse peak. The result is capped at 220.
     */
    private static void renderDigestionDangerOverlay(GuiGraphics guiGraphics, int screenWidth, int screenHeight) {
        if (dangerTicksRemaining <= 0 || dangerMaxAlpha <= 0) return;

        float life = Mth.m_14036_((float) dangerTicksRemaining / (float) Math.max(1, dangerTicksTotal), 0.0F, 1.0F);
        float envelope = (float) Math.pow(life, 0.55F);
        float pulse = 0.35F + (0.65F * (float) ((Math.sin(System.currentTimeMillis() / 65.0) + 1.0) * 0.5));
        int alpha = Mth.m_14045_(Math.round(dangerMaxAlpha * envelope * pulse), 0, 220);
        if (alpha <= 0) return;

        guiGraphics.m_280509_(0, 0, screenWidth, screenHeight, (alpha << 24) | DANGER_TINT_RGB);
    }

    private static void renderGainToasts(GuiGraphics guiGraphics, Font font, int screenWidth, int anchorBottomY, int disappearAtY) {
        if (gainToasts.isEmpty()) return;

        int rightEdge = screenWidth - BIOMASS_PANEL_MARGIN;
        int rowStep = font.f_92710_ + 2;
        for (int i = 0; i < gainToasts.size(); i++) {
            BiomassGainToast toast = gainToasts.get(i);
            String text = "+" + toast.amount;
            int textWidth = font.m_92895_(text);
            int stackX = rightEdge - textWidth;
            // Row 0 sits just above the anchor, and each later toast is one line plus 2 px higher.
            int stackY = anchorBottomY - font.f_92710_ - (i * rowStep);

            float alpha = 1.0F;
            float drawX = stackX;
            float drawY = stackY;

            // The head moves down at least 18 px, or further if the title line is lower, while
            // fading out. Halfway through (eased 0.875) it has moved about 15.75 px and its alpha
            // is 0.125.
            if (i == 0 && toast.descendTicks >= 0) {
                float descendT = Mth.m_14036_((float) toast.descendTicks / (float) TOAST_DESCEND_TICKS, 0.0F, 1.0F);
                float eased = easeOutCubic(descendT);
                float targetY = Math.max(stackY, disappearAtY);
                float dynamicDistance = Math.max(TOAST_DESCEND_DISTANCE, targetY - stackY);
                drawY = stackY + (dynamicDistance * eased);
                alpha = 1.0F - eased;
            }

            // Nearly invisible toasts are skipped rather than drawn.
            if (alpha <= 0.01F) continue;
            int color = withAlpha(0xFF6FF784, alpha);
            guiGraphics.m_280056_(font, text, Math.round(drawX), Math.round(drawY), color, true);
        }
    }

    /**
     * Computes 1-(1-t)^3 on the clamped t, so 0.5 maps to 0.875: the toast moves fast at first and
     * then slows.
     */
    private static float easeOutCubic(float t) {
        float i = Mth.m_14036_(t, 0.0F, 1.0F) - 1.0F;
        return i * i * i + 1.0F;
    }

    /**
     * Keeps the RGB bits and replaces the alpha byte with the scaled 0–255 value.
     */
    private static int withAlpha(int argb, float alpha) {
        int a = Mth.m_14045_(Math.round(alpha * 255.0F), 0, 255);
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    /**
     * predictIncubation is called first even when the entry is null, which clears the tracked
     * baseline. The bar width is screen width minus 60, clamped to 120..220, so a 200 px screen
     * gives 140. The fields line turns orange at 85% of the radius, 8.5 blocks for a radius of 10.
     */
    private static void renderIncubationHud(Minecraft minecraft, GuiGraphics guiGraphics, int screenWidth, int screenHeight, IncubatingEntry incubation) {
        PredictedIncubation predicted = predictIncubation(incubation);
        if (predicted == null) return;

        Font font = minecraft.f_91062_;
        int barW = Math.min(INCUBATION_BAR_WIDTH, Math.max(120, screenWidth - 60));
        int barX = (screenWidth - barW) / 2;
        int displayMessageY = screenHeight - DISPLAY_MESSAGE_Y_OFFSET;
        int barY = displayMessageY - INCUBATION_BAR_GAP;
        int radius = Math.max(1, incubation.anchorRadius);
        double distance = computeDistanceToAnchor(minecraft, incubation);

        String timer = formatRemaining(predicted.remainingMs);
        String label = ChimerifyLang.tr("hud.incubation.mutating", timer).getString();
        String warning = ChimerifyLang.tr("hud.incubation.warning", radius).getString();
        String fields = ChimerifyLang.tr("hud.incubation.fields", radius, formatDistance(distance)).getString();

        int fieldColor = distance >= radius * 0.85D ? INCUBATION_META_DANGER : INCUBATION_META;

        guiGraphics.m_280137_(font, warning, screenWidth / 2, barY - 20, INCUBATION_WARNING);
        guiGraphics.m_280137_(font, label, screenWidth / 2, barY - 10, INCUBATION_TEXT);

        guiGraphics.m_280509_(barX - 1, barY - 1, barX + barW + 1, barY + INCUBATION_BAR_HEIGHT + 1, INCUBATION_BORDER);
        guiGraphics.m_280509_(barX, barY, barX + barW, barY + INCUBATION_BAR_HEIGHT, INCUBATION_BG);

        // The fill switches to the done color only at 99.9% progress, so rounding near the end
        // still shows blue.
        int fillW = Math.max(0, Math.min(barW, Math.round(barW * predicted.progress)));
        if (fillW > 0) {
            int fillColor = predicted.progress >= 0.999F ? INCUBATION_DONE_FILL : INCUBATION_FILL;
            guiGraphics.m_280509_(barX, barY, barX + fillW, barY + INCUBATION_BAR_HEIGHT, fillColor);
        }

        guiGraphics.m_280137_(font, fields, screenWidth / 2, barY + INCUBATION_BAR_HEIGHT + 3, fieldColor);
    }

    /**
     * Re-baselines whenever the key, required time or server value changes, and otherwise adds the
     * wall-clock time elapsed since the last change. For example, a server value of 30000 of 60000
     * with no update for 5000 ms predicts 35000: progress ≈0.583 and 25000 ms remaining, shown as
     * "0:25". When a new server value arrives, the prediction snaps to it.
     */
    private static PredictedIncubation predictIncubation(IncubatingEntry incubation) {
        if (incubation == null) {
            trackedIncubationKey = "";
            trackedServerAccumulatedMs = -1L;
            trackedClientBaseAccumulatedMs = 0L;
            trackedClientBaseAtMs = 0L;
            trackedRequiredMs = 1L;
            return null;
        }

        long nowMs = System.currentTimeMillis();
        long requiredMs = Math.max(1L, incubation.requiredOnlineMillis);
        long serverAccumMs = Math.max(0L, Math.min(requiredMs, incubation.accumulatedOnlineMillis));
        String key = buildIncubationKey(incubation);

        if (!key.equals(trackedIncubationKey) || requiredMs != trackedRequiredMs || serverAccumMs != trackedServerAccumulatedMs) {
            trackedIncubationKey = key;
            trackedRequiredMs = requiredMs;
            trackedServerAccumulatedMs = serverAccumMs;
            trackedClientBaseAccumulatedMs = serverAccumMs;
            trackedClientBaseAtMs = nowMs;
        }

        long elapsedMs = Math.max(0L, nowMs - trackedClientBaseAtMs);
        long predictedAccumMs = Math.min(trackedRequiredMs, trackedClientBaseAccumulatedMs + elapsedMs);

        // trackedRequiredMs is already at least 1, so this branch is only a guard.
        float progress = trackedRequiredMs <= 0L ? 1.0F : (float) predictedAccumMs / (float) trackedRequiredMs;
        progress = Math.max(0.0F, Math.min(1.0F, progress));
        long remainingMs = Math.max(0L, trackedRequiredMs - predictedAccumMs);
        return new PredictedIncubation(progress, remainingMs);
    }

    /**
     * Identifies one incubation by target name, anchor coordinates and required time. A null name
     * or anchor becomes "mutation" or 0:0:0, so a key is still built.
     */
    private static String buildIncubationKey(IncubatingEntry incubation) {
        String targetPart = incubation.targetPartName != null ? incubation.targetPartName : "mutation";
        int ax = incubation.anchorPos != null ? incubation.anchorPos.m_123341_() : 0;
        int ay = incubation.anchorPos != null ? incubation.anchorPos.m_123342_() : 0;
        int az = incubation.anchorPos != null ? incubation.anchorPos.m_123343_() : 0;
        return targetPart + "|" + ax + ":" + ay + ":" + az + "|" + Math.max(1L, incubation.requiredOnlineMillis);
    }

    /**
     * Truncates to whole seconds and zero-pads them, so 65400 ms becomes "1:05".
     */
    private static String formatRemaining(long remainingMs) {
        long totalSeconds = Math.max(0L, remainingMs / 1000L);
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;
        if (seconds < 10L) {
            return minutes + ":0" + seconds;
        }
        return minutes + ":" + seconds;
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the user's locale.
     */
    private static String formatDistance(double distance) {
        return String.format(Locale.ROOT, "%.1f", Math.max(0.0D, distance));
    }

    /**
     * Returns the largest per-axis gap to the anchor block's center. For example, an anchor at
     * (0,64,0) and a player at (3.2,64.5,-7.5) give gaps of 2.7, 0 and 8.0, so the result is 8.0.
     */
    private static double computeDistanceToAnchor(Minecraft minecraft, IncubatingEntry incubation) {
        if (minecraft.f_91074_ == null || incubation == null || incubation.anchorPos == null) {
            return 0.0D;
        }

        double radiusX = Math.abs(minecraft.f_91074_.m_20185_() - (incubation.anchorPos.m_123341_() + 0.5D));
        double radiusY = Math.abs(minecraft.f_91074_.m_20186_() - (incubation.anchorPos.m_123342_() + 0.5D));
        double radiusZ = Math.abs(minecraft.f_91074_.m_20189_() - (incubation.anchorPos.m_123343_() + 0.5D));
        return Math.max(radiusX, Math.max(radiusY, radiusZ));
    }

    /**
     * Immutable result of one prediction, holding progress in 0..1 and the milliseconds remaining.
     */
    private static final class PredictedIncubation {
        final float progress;
        final long remainingMs;

        private PredictedIncubation(float progress, long remainingMs) {
            this.progress = progress;
            this.remainingMs = remainingMs;
        }
    }

    /**
     * One queued gain. The amount is at least 1, and descendTicks is -1 while waiting and counts
     * from 0 once released.
     */
    private static final class BiomassGainToast {
        final int amount;
        int descendTicks;

        private BiomassGainToast(int amount) {
            this.amount = Math.max(1, amount);
            this.descendTicks = -1;
        }
    }

    /**
     * Biomass state is updated before the panel is drawn, so a gain's pop shows in the same frame.
     * The danger tint is drawn last, over everything else.
     */
    private static void renderChimerifyHud(Minecraft minecraft, GuiGraphics guiGraphics, int screenWidth, int screenHeight, ChimerifyData data) {
        renderIncubationHud(minecraft, guiGraphics, screenWidth, screenHeight, data.getIncubatingSlot());
        updateBiomassAnimationState(minecraft.f_91074_.m_20148_(), data.getBiomass());
        renderBiomassHud(minecraft, guiGraphics, screenWidth, screenHeight, data.getBiomass());
        renderDigestionDangerOverlay(guiGraphics, screenWidth, screenHeight);
    }
}
