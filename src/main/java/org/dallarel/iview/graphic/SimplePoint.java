/*
 * A plain mutable point whose public fields are changed in place by move, translate and
 * Transform2D. equals and hashCode use the exact coordinates, so a point changed while it is a
 * hash key is no longer found.
 */
package org.dallarel.iview.graphic;

/**
 * A mutable point with float coordinates, in model or view space.
 */
public class SimplePoint {

	/** The coordinates. */
	public float x, y;

	/**
	 * Creates a point at the origin.
	 */
	public SimplePoint() {
	}

	/**
	 * Creates a point at x, y.
	 */
	public SimplePoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Moves the point to x, y.
	 */
	public void move(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Moves the point by dx, dy.
	 */
	public void translate(float dx, float dy) {
		x += dx;
		y += dy;
	}

	/**
	 * True when the other object is a SimplePoint with the same coordinates.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof SimplePoint))
			return false;
		SimplePoint p = (SimplePoint) obj;
		// The coordinates are compared with ==, so a NaN coordinate never matches, not even the
		// same point, while 0 and -0 match.
		return x == p.x && y == p.y;
	}

	/**
	 * A hash of the coordinates, consistent with equals.
	 */
	public int hashCode() {
		// Adding 0 turns -0 into 0, which equals treats as the same value.
		return 31 * Float.floatToIntBits(x + 0f) + Float.floatToIntBits(y + 0f);
	}

	/**
	 * Returns the point as text.
	 */
	public String toString() {
		return getClass().getName() + "[x=" + x + ",y=" + y + "]";
	}
}
