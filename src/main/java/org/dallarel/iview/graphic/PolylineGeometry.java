/*
 * Stateless helpers for polylines: the stroked cases pass straight to PolylineRenderer with the
 * transform moved ahead of the stroke settings, and the thin cases work on transformed copies of
 * the first count points.
 */
package org.dallarel.iview.graphic;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Static polyline helpers: the public order of arguments for
 * PolylineRenderer, and the thin-line (one pixel) cases. A null transform
 * means the identity.
 */
final class PolylineGeometry {

	private PolylineGeometry() {
	}

	/**
	 * The bounds of the stroked polyline in view coordinates.
	 */
	static SimpleRectangle getBounds(SimplePoint[] points, int count,
			int width, int join, int cap, Transform2D t) {
		return PolylineRenderer.getBounds(points, count, t, width, join, cap);
	}

	/**
	 * True when pt (view coordinates) lies on the stroked polyline.
	 */
	static boolean hitTest(SimplePoint pt, SimplePoint[] points, int count,
			float width, int join, int cap, Transform2D t) {
		return PolylineRenderer.hitTest(pt, points, count, t, width, join, cap);
	}

	/**
	 * Draws the transformed segments as thin lines.
	 */
	static void drawThin(Canvas canvas, SimplePoint[] points, int count,
			Transform2D t, Paint paint) {
		// Fewer than two points draw nothing, since the loop starts at index 1.
		SimplePoint[] v = transformed(points, count, t);
		for (int i = 1; i < count; i++)
			canvas.drawLine(v[i - 1].x, v[i - 1].y, v[i].x, v[i].y, paint);
	}

	/**
	 * The bounding box of the transformed points.
	 */
	static SimpleRectangle getThinBounds(SimplePoint[] points, int count,
			Transform2D t) {
		SimplePoint[] v = transformed(points, count, t);
		// Starts from the first point, so count must be at least 1; points (0,0), (10,5), (4,-3)
		// give x 0, y -3, width 10, height 8.
		SimpleRectangle r = new SimpleRectangle(v[0].x, v[0].y, 0, 0);
		for (int i = 1; i < count; i++)
			r.add(v[i].x, v[i].y);
		return r;
	}

	/**
	 * True when pt (view coordinates) lies on a transformed segment, as
	 * SegmentMath.isPointOnSegment decides.
	 */
	static boolean hitTestThin(SimplePoint pt, SimplePoint[] points,
			int count, Transform2D t, boolean exact) {
		SimplePoint[] v = transformed(points, count, t);
		// Each pair of neighbouring points is one segment; the first matching segment returns
		// true.
		for (int i = 1; i < count; i++)
			if (SegmentMath.isPointOnSegment(pt.x, pt.y, v[i - 1].x,
					v[i - 1].y, v[i].x, v[i].y, exact))
				return true;
		return false;
	}

	/** Copies of the first count points, passed through t. */
	private static SimplePoint[] transformed(SimplePoint[] points, int count,
			Transform2D t) {
		// The points are copied so the transform never moves the caller's points.
		SimplePoint[] v = new SimplePoint[count];
		for (int i = 0; i < count; i++) {
			v[i] = new SimplePoint(points[i].x, points[i].y);
			if (t != null)
				t.apply(v[i]);
		}
		return v;
	}
}
