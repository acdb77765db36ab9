/*
 * Forwards model extraction of a living entity into a CompoundTag, and the required digest time,
 * unchanged to ModelExtractor; the private constructor blocks instantiation.
 */
package net.beldavel.chimerify.core.client.render.part;

import net.beldavel.chimerify.core.client.ModelExtractor;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

/**
 * Thin client-side boundary for core runtime model scanning.
 */
public final class ModelExtractorFacade {
  private ModelExtractorFacade() {}

  public static CompoundTag extractAll(LivingEntity entity) {
    return ModelExtractor.extractAll(entity);
  }

  public static long computeRequiredDigestTime(LivingEntity entity) {
    return ModelExtractor.computeRequiredDigestTime(entity);
  }
}
