/*
 * Float helpers for extraction: moving points and directions between world and local space,
 * rounding, unit vectors with fixed fallbacks, and tolerant containment and overlap tests on
 * RigBounds. The conversion helpers invert a copy of the matrix and fall back to the unconverted
 * input when inversion fails. computeLocalBounds turns a part's cubes into a box in the part's own
 * space.
 */
package net.beldavel.chimerify.core.extraction;

import net.beldavel.chimerify.core.client.rig.RigBounds;
import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Shared extraction-time math helpers for coordinate conversion, numeric cleanup, and bounds
 * inference.
 */
public final class ExtractionMathUtils {
	public static final float EPSILON = 1.0e-4f;
	/**
	 * round3 scales by this to keep three decimals: 1.23456 becomes 1234.56, rounds to 1235, and
	 * comes back as 1.235.
	 */
	private static final float MODEL_VALUE_PRECISION = 1000.0f;
	
	private ExtractionMathUtils() {
	}
	
	public static Vector3f transformPoint(Matrix4f transform, float x, float y, float z) {
		// Setting w = 1 makes the matrix translation apply, as it should for a position.
		final Vector4f vector = new Vector4f(x, y, z, 1.0f);
		vector.mul(transform);
		return new Vector3f(vector.x, vector.y, vector.z);
	}
	
	/**
	 * If inversion throws or gives non-finite values, the world point is returned as it is.
	 */
	public static Vector3f worldPointToLocal(Matrix4f worldTransform, float worldX, float worldY, float worldZ) {
		// The matrix is copied so the caller's matrix is not inverted in place.
		final Matrix4f inverse = new Matrix4f(worldTransform);
		try {
			inverse.invert();
		}
		catch (RuntimeException ignored) {
			return new Vector3f(worldX, worldY, worldZ);
		}
		final Vector4f vector = new Vector4f(worldX, worldY, worldZ, 1.0f);
		vector.mul(inverse);
		// This check covers inverses that come out with NaN or infinite entries without throwing.
		if (!Float.isFinite(vector.x) || !Float.isFinite(vector.y) || !Float.isFinite(vector.z)) {
			return new Vector3f(worldX, worldY, worldZ);
		}
		return new Vector3f(vector.x, vector.y, vector.z);
	}
	
	public static Vector3f worldDirectionToLocal(Matrix4f worldTransform, float dx, float dy, float dz) {
		final Matrix4f inverse = new Matrix4f(worldTransform);
		try {
			inverse.invert();
		}
		catch (RuntimeException ignored) {
			return ExtractionMathUtils.safeUnit(dx, dy, dz);
		}
		// Setting w = 0 drops translation, so only rotation and scale reach the direction; the
		// result is renormalized because scale changes its length.
		final Vector4f vector = new Vector4f(dx, dy, dz, 0.0f);
		vector.mul(inverse);
		if (!Float.isFinite(vector.x) || !Float.isFinite(vector.y) || !Float.isFinite(vector.z)) {
			return ExtractionMathUtils.safeUnit(dx, dy, dz);
		}
		return ExtractionMathUtils.safeUnit(vector.x, vector.y, vector.z);
	}
	
	public static Vector3f safeUnit(float x, float y, float z) {
		final float length = (float) Math.sqrt(x * x + y * y + z * z);
		// Below a length of 1e-4 there is no reliable direction, so +Y is returned; otherwise (3,
		// 4, 0) becomes (0.6, 0.8, 0).
		if (length < EPSILON) {
			return new Vector3f(0.0f, 1.0f, 0.0f);
		}
		return new Vector3f(x / length, y / length, z / length);
	}
	
	public static Vector3f safeUnitOrZero(float x, float y, float z) {
		final float lenSq = x * x + y * y + z * z;
		// A near-zero vector, about 1e-4 or less in length, gives the zero vector rather than
		// safeUnit's +Y.
		if (lenSq <= 9.999999e-9f) {
			return new Vector3f(0.0f, 0.0f, 0.0f);
		}
		final float invLen = (float) (1.0 / Math.sqrt(lenSq));
		return new Vector3f(x * invLen, y * invLen, z * invLen);
	}
	
	public static float round3(float value) {
		if (!Float.isFinite(value)) {
			return value;
		}
		return Math.round(value * MODEL_VALUE_PRECISION) / MODEL_VALUE_PRECISION;
	}
	
	public static Vector3f clampToBounds(Vector3f point, RigBounds bounds) {
		if (point == null || bounds == null || !bounds.isValid()) {
			// The result is always a new vector: a null point gives the origin, and missing or
			// invalid bounds give an unchanged copy of the point.
			return point != null ? new Vector3f(point) : new Vector3f();
		}
		final float x = Mth.m_14036_(point.x, bounds.minX, bounds.maxX);
		final float y = Mth.m_14036_(point.y, bounds.minY, bounds.maxY);
		final float z = Mth.m_14036_(point.z, bounds.minZ, bounds.maxZ);
		return new Vector3f(x, y, z);
	}
	
	public static boolean isPointInsideBounds(RigBounds bounds, float x, float y, float z) {
		if (bounds == null || !bounds.isValid()) {
			return false;
		}
		// The 5e-4 margin lets points just outside count as inside, so x = 1.0004 passes for a box
		// whose maxX is 1.
		final float margin = 5.0e-4f;
		return x >= bounds.minX - margin && x <= bounds.maxX + margin
			&& y >= bounds.minY - margin && y <= bounds.maxY + margin
			&& z >= bounds.minZ - margin && z <= bounds.maxZ + margin;
	}
	
	public static boolean isPointOnSurface(RigBounds bounds, float x, float y, float z) {
		if (!ExtractionMathUtils.isPointInsideBounds(bounds, x, y, z)) {
			return false;
		}
		final float eps = 5.0e-4f;
		// A point counts as on the surface when it lies within 5e-4 of any face plane, so (1.0003,
		// 0.5, 0.5) qualifies on the unit box.
		return Math.abs(x - bounds.minX) <= eps
			|| Math.abs(x - bounds.maxX) <= eps
			|| Math.abs(y - bounds.minY) <= eps
			|| Math.abs(y - bounds.maxY) <= eps
			|| Math.abs(z - bounds.minZ) <= eps
			|| Math.abs(z - bounds.maxZ) <= eps;
	}
	
	public static Vector3f midpoint(Vector3f a, Vector3f b) {
		return new Vector3f(
			(a.x + b.x) * 0.5f,
			(a.y + b.y) * 0.5f,
			(a.z + b.z) * 0.5f
		);
	}
	
	public static float squaredDistance(Vector3f a, Vector3f b) {
		if (a == null || b == null) {
			// Returning infinity places a missing point farthest away in any distance comparison.
			return Float.POSITIVE_INFINITY;
		}
		final float dx = a.x - b.x;
		final float dy = a.y - b.y;
		final float dz = a.z - b.z;
		return dx * dx + dy * dy + dz * dz;
	}
	
	public static float squaredDistance(float ax, float ay, float az, float bx, float by, float bz) {
		final float dx = ax - bx;
		final float dy = ay - by;
		final float dz = az - bz;
		return dx * dx + dy * dy + dz * dz;
	}
	
	public static RigBounds intersectBounds(RigBounds a, RigBounds b) {
		final RigBounds out = new RigBounds();
		if (a == null || b == null || !a.isValid() || !b.isValid()) {
			return out;
		}
		final float minX = Math.max(a.minX, b.minX);
		final float minY = Math.max(a.minY, b.minY);
		final float minZ = Math.max(a.minZ, b.minZ);
		final float maxX = Math.min(a.maxX, b.maxX);
		final float maxY = Math.min(a.maxY, b.maxY);
		final float maxZ = Math.min(a.maxZ, b.maxZ);
		// The overlap must be strictly positive on every axis, so boxes that only touch give an
		// empty result; x ranges 0..2 and 1..3 give 1..2.
		if (maxX <= minX || maxY <= minY || maxZ <= minZ) {
			return out;
		}
		out.include(minX, minY, minZ);
		out.include(maxX, maxY, maxZ);
		return out;
	}
	
	public static RigBounds computeLocalBounds(ChimerifyPart part) {
		final RigBounds out = new RigBounds();
		if (part == null || part.cubes == null) {
			return out;
		}
		// Each cube adds its origin corner and its origin-plus-size corner; a null part, a null
		// list or an empty list returns bounds with nothing included.
		for (ChimerifyPart.CubeDefinition cube : part.cubes) {
			out.include(cube.originX, cube.originY, cube.originZ);
			out.include(cube.originX + cube.sizeX, cube.originY + cube.sizeY, cube.originZ + cube.sizeZ);
		}
		return out;
	}
	
	public static float estimateSocketSize(ChimerifyPart part) {
		return ChimerifyPart.estimateSocketSize(part);
	}
}
