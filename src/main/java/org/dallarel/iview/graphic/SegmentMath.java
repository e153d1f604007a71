/*
 * Point tests for picking. crossesEdge is one step of an even-odd point-in-polygon count, and
 * isPointOnSegment measures a point's distance to a segment against a tolerance that the static
 * field shares with every caller.
 */
package org.dallarel.iview.graphic;

/**
 * Static point and segment tests used for picking.
 */
final class SegmentMath {

	/** The pick tolerance in pixels. */
	private static int tolerance = 4;

	private SegmentMath() {
	}

	/**
	 * Returns the pick tolerance in pixels.
	 */
	static int getTolerance() {
		return tolerance;
	}

	/**
	 * Sets the pick tolerance in pixels.
	 */
	static void setTolerance(int t) {
		tolerance = t;
	}

	/**
	 * The even-odd test: true when a ray from px, py towards +x crosses the
	 * edge x0, y0 - x1, y1. The edge is half-open in y, so a vertex shared by
	 * two edges is counted once.
	 */
	static boolean crossesEdge(float px, float py, float x0, float y0,
			float x1, float y1) {
		// Only edges that straddle py go on. This also drops horizontal edges, so the division
		// below never has y1 equal to y0. Example: point (0,5) and edge (2,0)-(2,10) straddle, and
		// the edge's x at y 5 is 2 > 0, so the result is true.
		if ((y0 <= py) == (y1 <= py))
			return false;
		return x0 + (py - y0) * (x1 - x0) / (y1 - y0) > px;
	}

	/**
	 * True when px, py lies within the tolerance of the segment x1, y1 -
	 * x2, y2 (within 0 when exact).
	 */
	static boolean isPointOnSegment(float px, float py, float x1, float y1,
			float x2, float y2, boolean exact) {
		float dx = x2 - x1;
		float dy = y2 - y1;
		float len2 = dx * dx + dy * dy;
		// Projects the point onto the line as a fraction t of the segment, and a zero-length
		// segment uses t = 0. For (0,0)-(10,0) and point (5,3), t = 0.5 and the squared distance
		// is 9 <= 16 with tolerance 4. For point (14,0), t = 1.4 is clamped to 1 and the distance
		// is exactly 4, which still hits.
		float t = len2 == 0 ? 0 : ((px - x1) * dx + (py - y1) * dy) / len2;
		t = Math.max(0, Math.min(1, t));
		float ex = x1 + t * dx - px;
		float ey = y1 + t * dy - py;
		float r = exact ? 0 : tolerance;
		return ex * ex + ey * ey <= r * r;
	}
}
