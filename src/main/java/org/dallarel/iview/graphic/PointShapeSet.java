package org.dallarel.iview.graphic;

/**
 * A shape defined by a list of points that can be read and edited one by one.
 */
public interface PointShapeSet {

	/**
	 * Returns true if points can be inserted.
	 */
	boolean getPointAddFlag();

	/**
	 * Returns true if points can be removed.
	 */
	boolean getPointRemoveFlag();

	/**
	 * Returns the number of points.
	 */
	int countPoint();

	/**
	 * Returns a copy of a point, passed through the transform if it is not null.
	 */
	SimplePoint getPointAt(int index, Transform2D xform);

	/**
	 * Moves a point to a new position.
	 */
	void movePoint(int index, float x, float y, Transform2D xform);

	/**
	 * Inserts a point at an index.
	 */
	void insertPoint(int index, float x, float y, Transform2D xform);

	/**
	 * Removes the point at an index.
	 */
	void removePoint(int index, Transform2D xform);

	/**
	 * Returns true if all points are visible.
	 */
	boolean checkAllVisible();
}
