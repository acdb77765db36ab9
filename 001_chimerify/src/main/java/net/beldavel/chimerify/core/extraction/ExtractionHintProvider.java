/*
 * Derives naming hints for a model part from the last segment of its path: a left/right side, a
 * probable category and slot, and a set of semantic tokens. buildNameHints normalizes the name
 * through leafPartName, then tests it with hasSideMarker and containsAny, which are plain
 * substring or pattern checks, and the first keyword group that matches decides the category and
 * slot. For example "Model\\Left_Arm" becomes "left_arm", giving LEFT, LIMB/LIMB and tokens
 * [left_arm, left, arm].
 */
package net.beldavel.chimerify.core.extraction;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import net.beldavel.chimerify.api.chimera.CanonicalPartSlot;
import net.beldavel.chimerify.core.data.ChimerifyPart;

public final class ExtractionHintProvider {
	/**
	 * Matches a lone "l" bounded by either end of the string or by any non-lowercase character
	 * such as "_", "." or a digit, so "arm_l" and "l2" match but "leg" does not.
	 */
	private static final Pattern LEFT_LETTER = Pattern.compile("(^|[^a-z])l([^a-z]|$)");
	private static final Pattern RIGHT_LETTER = Pattern.compile("(^|[^a-z])r([^a-z]|$)");
	
	private ExtractionHintProvider() {
	}
	
	/**
	 * Builds cheap hint data from the leaf path segment: probable category, slot, and side.
	 */
	public static NameHints buildNameHints(String partName) {
		final String normalized = ExtractionHintProvider.leafPartName(partName);
		// The set keeps insertion order and drops duplicates: the leaf name comes first, then the
		// side word, then the group word, so a leaf of exactly "head" yields the single token
		// "head".
		final Set<String> tokens = new LinkedHashSet<>();
		if (!normalized.isEmpty()) {
			tokens.add(normalized);
		}
		
		DirectionHint directionHint = DirectionHint.NONE;
		// The full word matches anywhere, and a single side letter matches only when it stands
		// apart from other letters, so both "arm_l" and "l_arm" give LEFT. Left is tested
		// first and wins when both sides match.
		if (ExtractionHintProvider.hasSideMarker(normalized, "left", LEFT_LETTER)) {
			directionHint = DirectionHint.LEFT;
			tokens.add("left");
		}
		else if (ExtractionHintProvider.hasSideMarker(normalized, "right", RIGHT_LETTER)) {
			directionHint = DirectionHint.RIGHT;
			tokens.add("right");
		}
		
		ChimerifyPart.PartCategory category = null;
		CanonicalPartSlot slot = null;
		// Groups are tried in this order and only the first match counts, so "head_arm" is HEAD
		// and "arm_leg" is an arm; when nothing matches, category and slot stay null.
		if (ExtractionHintProvider.containsAny(normalized, "head", "skull", "face", "snout", "muzzle")) {
			category = ChimerifyPart.PartCategory.HEAD;
			slot = CanonicalPartSlot.HEAD;
			tokens.add("head");
		}
		else if (ExtractionHintProvider.containsAny(normalized, "arm", "hand")) {
			category = ChimerifyPart.PartCategory.LIMB;
			slot = CanonicalPartSlot.LIMB;
			tokens.add("arm");
		}
		else if (ExtractionHintProvider.containsAny(normalized, "leg", "foot", "hoof", "paw")) {
			category = ChimerifyPart.PartCategory.LIMB;
			slot = CanonicalPartSlot.LEG;
			tokens.add("leg");
		}
		else if (ExtractionHintProvider.containsAny(normalized, "wing")) {
			category = ChimerifyPart.PartCategory.LIMB;
			slot = CanonicalPartSlot.LIMB;
			tokens.add("wing");
		}
		else if (ExtractionHintProvider.containsAny(normalized, "tail", "stinger")) {
			category = ChimerifyPart.PartCategory.LIMB;
			slot = CanonicalPartSlot.LIMB;
			tokens.add("tail");
		}
		else if (ExtractionHintProvider.containsAny(normalized, "body", "torso", "chest", "abdomen", "pelvis", "core", "trunk")) {
			category = ChimerifyPart.PartCategory.BODY;
			slot = CanonicalPartSlot.BODY;
			tokens.add("body");
		}
		
		return new NameHints(category, slot, directionHint, tokens);
	}
	
	/**
	 * Backslashes become slashes and case is lowered; a name ending in "/" is returned whole, so
	 * "body/" stays "body/" rather than becoming empty.
	 */
	private static String leafPartName(String partName) {
		if (partName == null || partName.isEmpty()) {
			return "";
		}
		final String normalized = partName.replace('\\', '/').toLowerCase(Locale.ROOT);
		final int slashIndex = normalized.lastIndexOf('/');
		if (slashIndex < 0 || slashIndex >= normalized.length() - 1) {
			return normalized;
		}
		return normalized.substring(slashIndex + 1);
	}
	
	private static boolean hasSideMarker(String value, String word, Pattern letter) {
		return ExtractionHintProvider.containsAny(value, word) || letter.matcher(value).find();
	}
	
	/**
	 * This is a plain substring test, so "forearm" contains "arm"; null or empty input gives
	 * false.
	 */
	private static boolean containsAny(String value, String... tokens) {
		if (value == null || value.isEmpty() || tokens == null || tokens.length == 0) {
			return false;
		}
		for (String token : tokens) {
			if (token != null && !token.isEmpty() && value.contains(token)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Cheap left/right hint inferred from the leaf segment.
	 */
	public enum DirectionHint {
		NONE,
		LEFT,
		RIGHT
	}
	
	/**
	 * Naming-derived hint bundle.
	 */
	public record NameHints(
		ChimerifyPart.PartCategory nameHintCategory,
		CanonicalPartSlot nameHintSlotType,
		DirectionHint directionHint,
		Set<String> semanticTokens
	) {
	}
}
