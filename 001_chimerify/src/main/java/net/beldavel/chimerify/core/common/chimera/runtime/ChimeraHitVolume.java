package net.beldavel.chimerify.core.common.chimera.runtime;

import javax.annotation.Nonnull;

import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

/**
 * Limites locales d'une pièce, accompagnées de sa matrice finale dans l'espace monde.
 */
public record ChimeraHitVolume(
        @Nonnull ChimerifyPart part,
        @Nonnull Matrix4f finalMatrix,
        @Nonnull AABB localAABB
) {}
