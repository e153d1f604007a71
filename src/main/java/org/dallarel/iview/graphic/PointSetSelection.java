/*
 * Draws and hit-tests square handles, one for each point of the selected PointShapeSet, each
 * centred on its point after the view transform; the selected object must be a PointShapeSet or
 * the casts throw.
 */
package org.dallarel.iview.graphic;

import android.graphics.Canvas;

/**
 * The selection of a PointShapeSet: a square handle on each of its points.
 */
public class PointSetSelection extends ShapeSelection {

	/** The side of a handle in view pixels. */
	private static final int HANDLE_SIZE = 6;

	public PointSetSelection(ShapeObject object) {
		super(object);
	}

	/**
	 * Returns the handle of a point; the point is under the transform already.
	 */
	private static SimpleRectangle handle(SimplePoint point) {
		// HANDLE_SIZE / 2 is integer division, giving 3, so a point at (100, 50) gets a 6 by 6
		// handle starting at (97, 47).
		return new SimpleRectangle(point.x - HANDLE_SIZE / 2, point.y - HANDLE_SIZE / 2, HANDLE_SIZE, HANDLE_SIZE);
	}

	/**
	 * Returns the union of the handles.
	 */
	public SimpleRectangle getMBR(Transform2D xform) {
		PointShapeSet set = (PointShapeSet) getObject();
		// The union is seeded with point 0, so the set needs at least one point.
		SimpleRectangle result = handle(set.getPointAt(0, xform));
		for (int i = 1; i < set.countPoint(); i++)
			result.add(handle(set.getPointAt(i, xform)));
		return result;
	}

	/**
	 * Returns true if the view point falls in a handle.
	 */
	public boolean contains(SimplePoint modelPoint, SimplePoint viewPoint, Transform2D xform) {
		PointShapeSet set = (PointShapeSet) getObject();
		for (int i = 0; i < set.countPoint(); i++) {
			SimpleRectangle handle = handle(set.getPointAt(i, xform));
			// Edges are inclusive, so for the handle above x from 97 to 103 is a hit.
			if (viewPoint.x >= handle.x && viewPoint.x <= handle.x + handle.width
					&& viewPoint.y >= handle.y && viewPoint.y <= handle.y + handle.height)
				return true;
		}
		return false;
	}

	/**
	 * Fills the handles with the selection's paint.
	 */
	public void draw(Canvas canvas, Transform2D xform) {
		PointShapeSet set = (PointShapeSet) getObject();
		for (int i = 0; i < set.countPoint(); i++) {
			SimpleRectangle handle = handle(set.getPointAt(i, xform));
			canvas.drawRect(handle.x, handle.y, handle.x + handle.width, handle.y + handle.height, paint);
		}
	}

	public ShapeObject copy() {
		// The copy selects the same object, not a copy of it.
		return new PointSetSelection(getObject());
	}
}
