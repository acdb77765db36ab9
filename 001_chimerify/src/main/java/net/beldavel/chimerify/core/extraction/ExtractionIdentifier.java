/*
 * Keeps two older lookups working by delegating to ExtractionHintProvider.buildNameHints;
 * identifyCategory ignores its sockets argument, and identifyLimbHint turns the hinted slot into a
 * short string.
 */
package net.beldavel.chimerify.core.extraction;

import java.util.List;

import net.beldavel.chimerify.api.chimera.CanonicalPartSlot;
import net.beldavel.chimerify.core.data.ChimerifyPart;

/**
 * Deprecated helper that derives category and limb hints from part names.
 */
@Deprecated
public final class ExtractionIdentifier {
	private ExtractionIdentifier() {
	}
	
	public static ChimerifyPart.PartCategory identifyCategory(String partName, List<ChimerifyPart.Socket> sockets) {
		return ExtractionHintProvider.buildNameHints(partName).nameHintCategory();
	}
	
	public static String identifyLimbHint(String partName) {
		final CanonicalPartSlot slot = ExtractionHintProvider.buildNameHints(partName).nameHintSlotType();
		if (slot == null) {
			return "";
		}
		// Wing and tail names map to "limb"; BODY and any slot not listed give an empty string.
		return switch (slot) {
			case HEAD -> "head";
			case LIMB -> "limb";
			case LEG -> "leg";
			default -> "";
		};
	}
}
