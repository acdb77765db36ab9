/*
 * Maps a part's canonical slot and index onto one of the limb fields of a PlayerModel, returning
 * null for any other model type, a missing slot or the UNKNOWN slot.
 */
package net.beldavel.chimerify.core.client.render;

import net.beldavel.chimerify.api.chimera.CanonicalPartSlot;
import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;

public class PlayerPartRenderResolver {
    public static ModelPart resolve(ChimerifyPart part, Object model) {
        if (part == null || part.getCanonicalSlot() == null) {
            return null;
        }
        if (model instanceof PlayerModel<?> playerModel) {
            return getModelPart(part.getCanonicalSlot(), part.getCanonicalIndex(), playerModel);
        }
        return null;
    }

    private static ModelPart getModelPart(CanonicalPartSlot slot, int canonicalIndex, PlayerModel<?> model) {
        // Indices below 1 are treated as 1, so 0 and negative indices count as odd; index 2 is
        // even and picks the f_102814_ or f_102812_ field.
        boolean evenIndex = Math.max(1, canonicalIndex) % 2 == 0;
        return switch (slot) {
            case HEAD -> model.f_102808_;
            case BODY -> model.f_102810_;
            case LEG -> evenIndex ? model.f_102814_ : model.f_102813_;
            case LIMB -> evenIndex ? model.f_102812_ : model.f_102811_;
            case UNKNOWN -> null;
        };
    }
}
