/*
 * Snaps points to the nodes of a grid with a fixed cell width and height.
 */
package org.dallarel.iview.graphic;

/**
 * A regular grid in model coordinates that points can snap to.
 */
public class GridSpace {

	private float width, height;

	/**
	 * Creates a grid whose cells are width by height.
	 */
	public GridSpace(float width, float height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Moves the point (model coordinates) in place to the nearest grid node.
	 */
	public void snap(SimplePoint p) {
		// With width 10, x 23 goes to 20 and x 25 to 30, since Math.round rounds halves up.
		p.move(Math.round(p.x / width) * width, Math.round(p.y / height) * height);
	}
}
