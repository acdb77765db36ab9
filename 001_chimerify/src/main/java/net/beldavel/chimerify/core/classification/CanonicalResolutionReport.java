/*
 * Mutable collector for the diagnostics of one resolution pass. It holds the chosen body and head
 * paths with their scores, an overall confidence, per-path reasons, limb branches, symmetric
 * pairs, synthetic signals and slot owners. Setters replace a null path with an empty one. The
 * adders ignore null input, and most also ignore empty input.
 */
package net.beldavel.chimerify.core.classification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class CanonicalResolutionReport {

    /**
     * Paths start as "" and setters turn null into "", so these getters never return null.
     */
    private String selectedBodyPath = "";
    private float selectedBodyScore;
    private String selectedHeadPath = "";
    private float selectedHeadScore;
    private float modelConfidence;
    /**
     * Insertion ordered; a second reason for the same path replaces the text but keeps its
     * original position.
     */
    private final Map<String, String> reasons = new LinkedHashMap<>();
    private final List<String> limbBranches = new ArrayList<>();
    private final List<String> symmetricPairs = new ArrayList<>();
    private final List<String> syntheticSignals = new ArrayList<>();
    private final Map<String, String> slotOwners = new LinkedHashMap<>();

    public String getSelectedBodyPath() {
        return selectedBodyPath;
    }

    public void setSelectedBodyPath(String selectedBodyPath) {
        this.selectedBodyPath = selectedBodyPath != null ? selectedBodyPath : "";
    }

    public float getSelectedBodyScore() {
        return selectedBodyScore;
    }

    public void setSelectedBodyScore(float selectedBodyScore) {
        this.selectedBodyScore = selectedBodyScore;
    }

    public String getSelectedHeadPath() {
        return selectedHeadPath;
    }

    public void setSelectedHeadPath(String selectedHeadPath) {
        this.selectedHeadPath = selectedHeadPath != null ? selectedHeadPath : "";
    }

    public float getSelectedHeadScore() {
        return selectedHeadScore;
    }

    public void setSelectedHeadScore(float selectedHeadScore) {
        this.selectedHeadScore = selectedHeadScore;
    }

    public float getModelConfidence() {
        return modelConfidence;
    }

    public void setModelConfidence(float modelConfidence) {
        this.modelConfidence = modelConfidence;
    }

    /**
     * Returns the live map, unlike getSlotOwners, so callers can modify it directly.
     */
    public Map<String, String> getReasons() {
        return reasons;
    }

    public void addReason(String sourcePath, String reason) {
        if (sourcePath == null || sourcePath.isEmpty() || reason == null || reason.isEmpty()) {
            return;
        }
        reasons.put(sourcePath, reason);
    }

    public List<String> getLimbBranches() {
        return limbBranches;
    }

    public void addLimbBranch(String sourcePath) {
        if (sourcePath == null || sourcePath.isEmpty()) {
            return;
        }
        // Duplicates are kept, in call order.
        limbBranches.add(sourcePath);
    }

    public List<String> getSymmetricPairs() {
        return symmetricPairs;
    }

    /**
     * Empty paths are accepted here. Locale.ROOT fixes the decimal point: ("a", "b", 0.5F) gives
     * "a<->b:0.500".
     */
    public void addSymmetricPair(String leftPath, String rightPath, float score) {
        if (leftPath == null || rightPath == null) {
            return;
        }
        symmetricPairs.add(leftPath + "<->" + rightPath + ":" + String.format(Locale.ROOT, "%.3f", score));
    }

    public List<String> getSyntheticSignals() {
        return syntheticSignals;
    }

    public void addSyntheticSignal(String detail) {
        if (detail == null || detail.isEmpty()) {
            return;
        }
        syntheticSignals.add(detail);
    }

    /**
     * Read-only view; writes go through setSlotOwner, where a later owner for the same label
     * replaces the earlier one.
     */
    public Map<String, String> getSlotOwners() {
        return Collections.unmodifiableMap(slotOwners);
    }

    public void setSlotOwner(String slotLabel, String sourcePath) {
        if (slotLabel == null || slotLabel.isEmpty() || sourcePath == null || sourcePath.isEmpty()) {
            return;
        }
        slotOwners.put(slotLabel, sourcePath);
    }
}
