package net.beldavel.chimerify.core.extraction;

import net.beldavel.chimerify.core.client.rig.RigBounds;
import net.beldavel.chimerify.core.data.ChimerifyPart;

import org.joml.Matrix4f;

/**
 * Shared extraction DTOs and lightweight value objects.
 */
public final class ExtractionContext {
	private ExtractionContext() {
	}
	
	/**
	 * One extracted model node with its part, world transform, and local/world bounds.
	 */
	public record ExtractedNode(
		ChimerifyPart part,
		Matrix4f worldTransform,
		RigBounds localBounds,
		RigBounds worldBounds,
		ExtractionMetadata metadata
	) {
	}
	
	/**
	 * Traversal diagnostics describing where a node came from.
	 */
	public record ExtractionMetadata(
		String sourcePath,
		String parentSourcePath,
		String originalName,
		String rawChildKey,
		int childIndex,
		boolean structuralPath,
		boolean syntheticNode,
		boolean syntheticEdge
	) {
	}
	
	/**
	 * Snapshot of a model part's position, rotation, and scale fields.
	 */
	public record PartTransformSnapshot(
		float x,
		float y,
		float z,
		float xRot,
		float yRot,
		float zRot,
		float xScale,
		float yScale,
		float zScale
	) {
	}
	
	/**
	 * Entity-side rotation/pose state.
	 */
	public record EntityPoseSnapshot(
		float yRot,
		float yRotOld,
		float xRot,
		float xRotOld,
		float bodyRot,
		float bodyRotOld,
		float headRot,
		float headRotOld,
		int tickCount
	) {
	}
	
	/**
	 * Immutable local-space box given by its min and max corners.
	 */
	public record LocalCube(
		float minX,
		float minY,
		float minZ,
		float maxX,
		float maxY,
		float maxZ
	) {
		/**
		 * Sizes clamp at zero, so a box whose max is below its min, e.g. minX 2 and maxX 1, has
		 * size 0 rather than -1.
		 */
		public float sizeX() {
			return Math.max(0.0f, this.maxX - this.minX);
		}
		
		public float sizeY() {
			return Math.max(0.0f, this.maxY - this.minY);
		}
		
		public float sizeZ() {
			return Math.max(0.0f, this.maxZ - this.minZ);
		}
		
		/**
		 * Any inverted or flat axis makes the volume 0, and the sign never goes negative.
		 */
		public float volume() {
			return this.sizeX() * this.sizeY() * this.sizeZ();
		}
	}
}
