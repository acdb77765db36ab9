/*
 * Builds a six-part, player-shaped starter kit and assembles it into a part tree. createKit makes
 * a head, a body, two limbs and two legs, each with one cube, a pivot and sockets, using the given
 * texture, model type and player name. The body's shoulder and hip sockets sit at the same points
 * as the limb and leg pivots. assembleKit then copies each part through NBT and picks the parts by
 * slot and index. It hangs the head, limbs and legs in the body's children map and returns a map
 * whose only root is the body, or an empty map when no body part is found.
 */
package net.beldavel.chimerify.morph.starter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.beldavel.chimerify.api.chimera.CanonicalPartSlot;
import net.beldavel.chimerify.api.chimera.PlayerModelType;
import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.beldavel.chimerify.core.runtime.key.RuntimeAttachmentKeys;
import net.minecraft.resources.ResourceLocation;

public class PlayerStaticPartFactory {

    /**
     * Every starter part is created with this one entity type, whatever the slot.
     */
    private static final ResourceLocation ENTITY_TYPE = new ResourceLocation("minecraft", "player");

    /**
     * The list always comes back in this order: head, body, limb 1, limb 2, leg 1, leg 2. In
     * createPart, index 2 of a limb or leg means the left side and index 1 the right. Each call
     * builds new part objects.
     */
    public static List<ChimerifyPart> createKit(ResourceLocation texture, PlayerModelType modelType, String playerName) {
        List<ChimerifyPart> parts = new ArrayList<>();
        parts.add(createPart(CanonicalPartSlot.HEAD, 1, texture, modelType, playerName));
        parts.add(createPart(CanonicalPartSlot.BODY, 1, texture, modelType, playerName));
        parts.add(createPart(CanonicalPartSlot.LIMB, 1, texture, modelType, playerName));
        parts.add(createPart(CanonicalPartSlot.LIMB, 2, texture, modelType, playerName));
        parts.add(createPart(CanonicalPartSlot.LEG, 1, texture, modelType, playerName));
        parts.add(createPart(CanonicalPartSlot.LEG, 2, texture, modelType, playerName));
        return parts;
    }

    private static ChimerifyPart createPart(CanonicalPartSlot slot, int canonicalIndex, ResourceLocation texture, PlayerModelType modelType, String playerName) {
        // The id is the lower-case slot name plus the index, so LIMB with index 2 becomes
        // "limb_2". The element tag for that part is then "starter_player:" + name + ":limb_2".
        String partId = slot.name().toLowerCase(Locale.ROOT) + "_" + canonicalIndex;
        ChimerifyPart part = new ChimerifyPart(partId, ENTITY_TYPE, texture);
        part.setCanonicalSlot(slot);
        part.setCanonicalIndex(canonicalIndex);
        // Math.max only affects the display name, so an index of 0 or less still shows as "#1".
        // For example, LEG 2 shows as "LEG #2".
        part.setDisplayName(slot.name() + " #" + Math.max(1, canonicalIndex));
        part.playerModelType = modelType;
        // The "starter_player:" prefix here matches the prefix StarterKitService passes to
        // replaceStarterPlayerAbsorbedParts.
        part.elementTag = "starter_player:" + playerName + ":" + partId;
        part.mutationLevel = 0;

        // A slot not listed in this switch gets no category, cubes, sockets or pivot.
        switch (slot) {
            case HEAD -> {
                part.setPartCategory(ChimerifyPart.PartCategory.HEAD);
                part.basePivotX = 0.0f;
                part.basePivotY = 0.0f;
                part.basePivotZ = 0.0f;
                part.cubes.add(new ChimerifyPart.CubeDefinition(-4.0f, -8.0f, -4.0f, 8.0f, 8.0f, 8.0f, 0.0f, 0.0f));
                // estimateSocketSize is given the part only after its cube is added, and every
                // socket of this part reuses the same value s.
                float s = ChimerifyPart.estimateSocketSize(part);
                part.sockets.add(new ChimerifyPart.Socket(0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, s, true));
            }
            case BODY -> {
                part.setPartCategory(ChimerifyPart.PartCategory.BODY);
                part.isPrimaryBody = true;
                part.basePivotX = 0.0f;
                part.basePivotY = 0.0f;
                part.basePivotZ = 0.0f;
                // The body gets five sockets. One sits at the origin pointing -Y. Two shoulder
                // sockets sit at x = ±5, which matches the limb pivots below (y 2.5 for slim, 2.0
                // otherwise). Two hip sockets sit at x = ±1.9, y = 12, which matches the leg
                // pivots.
                part.cubes.add(new ChimerifyPart.CubeDefinition(-4.0f, 0.0f, -2.0f, 8.0f, 12.0f, 4.0f, 16.0f, 16.0f));
                float s = ChimerifyPart.estimateSocketSize(part);
                part.sockets.add(new ChimerifyPart.Socket(0.0f, 0.0f, 0.0f, 0.0f, -1.0f, 0.0f, s, false));
                if (modelType == PlayerModelType.SLIM) {
                    part.sockets.add(new ChimerifyPart.Socket(-5.0f, 2.5f, 0.0f, -1.0f, 0.0f, 0.0f, s, false));
                    part.sockets.add(new ChimerifyPart.Socket(5.0f, 2.5f, 0.0f, 1.0f, 0.0f, 0.0f, s, false));
                } else {
                    part.sockets.add(new ChimerifyPart.Socket(-5.0f, 2.0f, 0.0f, -1.0f, 0.0f, 0.0f, s, false));
                    part.sockets.add(new ChimerifyPart.Socket(5.0f, 2.0f, 0.0f, 1.0f, 0.0f, 0.0f, s, false));
                }
                part.sockets.add(new ChimerifyPart.Socket(-1.9f, 12.0f, 0.0f, 0.0f, 1.0f, 0.0f, s, false));
                part.sockets.add(new ChimerifyPart.Socket(1.9f, 12.0f, 0.0f, 0.0f, 1.0f, 0.0f, s, false));
            }
            case LIMB -> {
                part.setPartCategory(ChimerifyPart.PartCategory.LIMB);
                part.setLimbHint("limb");
                // An even index counts as left. Index 2 gives pivot x = +5 and a socket facing -X;
                // index 1 gives pivot x = -5 and a socket facing +X.
                boolean leftLimb = canonicalIndex % 2 == 0;
                // Slim limb cubes are 3 wide and classic ones 4 wide. Only the right limb's cube
                // start moves (-2 slim, -3 classic); the left one starts at -1 in both.
                if (modelType == PlayerModelType.SLIM) {
                    part.basePivotX = leftLimb ? 5.0f : -5.0f;
                    part.basePivotY = 2.5f;
                    part.basePivotZ = 0.0f;
                    if (leftLimb) {
                        part.cubes.add(new ChimerifyPart.CubeDefinition(-1.0f, -2.0f, -2.0f, 3.0f, 12.0f, 4.0f, 32.0f, 48.0f));
                    } else {
                        part.cubes.add(new ChimerifyPart.CubeDefinition(-2.0f, -2.0f, -2.0f, 3.0f, 12.0f, 4.0f, 40.0f, 16.0f));
                    }
                } else {
                    part.basePivotX = leftLimb ? 5.0f : -5.0f;
                    part.basePivotY = 2.0f;
                    part.basePivotZ = 0.0f;
                    if (leftLimb) {
                        part.cubes.add(new ChimerifyPart.CubeDefinition(-1.0f, -2.0f, -2.0f, 4.0f, 12.0f, 4.0f, 32.0f, 48.0f));
                    } else {
                        part.cubes.add(new ChimerifyPart.CubeDefinition(-3.0f, -2.0f, -2.0f, 4.0f, 12.0f, 4.0f, 40.0f, 16.0f));
                    }
                }
                float s = ChimerifyPart.estimateSocketSize(part);
                part.sockets.add(new ChimerifyPart.Socket(0.0f, 0.0f, 0.0f, leftLimb ? -1.0f : 1.0f, 0.0f, 0.0f, s, true));
            }
            case LEG -> {
                part.setPartCategory(ChimerifyPart.PartCategory.LIMB);
                part.setLimbHint("leg");
                // Same left rule as limbs. Index 2 gets pivot x = 1.9 and texture offset (16, 48);
                // index 1 gets pivot x = -1.9 and offset (0, 16).
                boolean leftLeg = canonicalIndex % 2 == 0;
                part.basePivotX = leftLeg ? 1.9f : -1.9f;
                part.basePivotY = 12.0f;
                part.basePivotZ = 0.0f;
                part.cubes.add(new ChimerifyPart.CubeDefinition(-2.0f, 0.0f, -2.0f, 4.0f, 12.0f, 4.0f, leftLeg ? 16.0f : 0.0f, leftLeg ? 48.0f : 16.0f));
                float s = ChimerifyPart.estimateSocketSize(part);
                part.sockets.add(new ChimerifyPart.Socket(0.0f, 0.0f, 0.0f, 0.0f, -1.0f, 0.0f, s, true));
            }
        }
        return part;
    }

    /**
     * Parts with no canonical slot, and limbs or legs with an index other than 1 or 2, are
     * skipped. If a slot and index pair appears twice, the later part's copy overwrites the
     * earlier one. Only copies are kept, so parts in the input list are not put into the tree.
     */
    public static Map<String, ChimerifyPart> assembleKit(List<ChimerifyPart> parts) {
        ChimerifyPart body = null;
        ChimerifyPart head = null;
        ChimerifyPart limb1 = null;
        ChimerifyPart limb2 = null;
        ChimerifyPart leg1 = null;
        ChimerifyPart leg2 = null;

        for (ChimerifyPart p : parts) {
            if (p.getCanonicalSlot() == null) continue;
            switch (p.getCanonicalSlot()) {
                case HEAD -> head = clonePart(p);
                case BODY -> body = clonePart(p);
                case LIMB -> {
                    if (p.getCanonicalIndex() == 1) limb1 = clonePart(p);
                    else if (p.getCanonicalIndex() == 2) limb2 = clonePart(p);
                }
                case LEG -> {
                    if (p.getCanonicalIndex() == 1) leg1 = clonePart(p);
                    else if (p.getCanonicalIndex() == 2) leg2 = clonePart(p);
                }
            }
        }

        // Without a body there is nothing to attach to, so any head, limbs or legs found are
        // dropped.
        if (body == null) {
            return new LinkedHashMap<>();
        }

        Map<String, ChimerifyPart> activeChimera = new LinkedHashMap<>();
        // The body is the only root entry. Its key comes from resolveStableRootKey with
        // "body-part" as the second argument.
        activeChimera.put(RuntimeAttachmentKeys.resolveStableRootKey(body, "body-part"), body);
        if (head != null) {
            // Children are added in the order head, limb 1, limb 2, leg 1, leg 2, with numbers 0
            // to 4. Each key is built against the current key set, so it can take into account
            // keys added earlier.
            body.children.put(RuntimeAttachmentKeys.buildUniqueKey(head, 0, body.children.keySet()), head);
        }
        if (limb1 != null) {
            body.children.put(RuntimeAttachmentKeys.buildUniqueKey(limb1, 1, body.children.keySet()), limb1);
        }
        if (limb2 != null) {
            body.children.put(RuntimeAttachmentKeys.buildUniqueKey(limb2, 2, body.children.keySet()), limb2);
        }
        if (leg1 != null) {
            body.children.put(RuntimeAttachmentKeys.buildUniqueKey(leg1, 3, body.children.keySet()), leg1);
        }
        if (leg2 != null) {
            body.children.put(RuntimeAttachmentKeys.buildUniqueKey(leg2, 4, body.children.keySet()), leg2);
        }

        return activeChimera;
    }

    /**
     * The copy is whatever ChimerifyPart.fromNBT rebuilds from source.toNBT(); a null source gives
     * null.
     */
    private static ChimerifyPart clonePart(ChimerifyPart source) {
        return source == null ? null : ChimerifyPart.fromNBT(source.toNBT());
    }
}
