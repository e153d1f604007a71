/*
 * A mutable float rectangle whose far corner is x+width, y+height. add and intersection change it
 * in place, while intersects and contains leave both rectangles unchanged. Bounds are built by
 * starting at one point with size 0 and adding points, as Transform2D does.
 */
package org.dallarel.iview.graphic;

/**
 * A mutable axis-aligned rectangle with float position and size.
 */
public class SimpleRectangle {

	/** The top-left corner and the size. */
	public float x, y, width, height;

	/**
	 * Creates an empty rectangle at the origin.
	 */
	public SimpleRectangle() {
	}

	/**
	 * Creates a rectangle with the given corner and size.
	 */
	public SimpleRectangle(float x, float y, float width, float height) {
		reshape(x, y, width, height);
	}

	/**
	 * Creates a copy of another rectangle.
	 */
	public SimpleRectangle(SimpleRectangle r) {
		reshape(r.x, r.y, r.width, r.height);
	}

	/**
	 * Sets the corner and the size.
	 */
	public void reshape(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * Moves the top-left corner to x, y; the size is kept.
	 */
	public void move(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Sets the size; the corner is kept.
	 */
	public void setSize(float width, float height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * True only when the rectangle has neither width nor height, so the
	 * bounds of a horizontal or vertical line are not empty.
	 */
	public boolean isEmpty() {
		return width <= 0 && height <= 0;
	}

	/**
	 * Grows this rectangle in place to the union with r. An empty r changes
	 * nothing.
	 */
	public void add(SimpleRectangle r) {
		if (r.isEmpty())
			return;
		add(r.x, r.y);
		// Adding both corners grows it to the union: (0,0,10,10) plus (5,5,10,10) gives
		// (0,0,15,15).
		add(r.x + r.width, r.y + r.height);
	}

	/**
	 * Grows this rectangle in place to hold the point px, py.
	 */
	public void add(float px, float py) {
		// The far edges are taken before x and y change, because they depend on the old corner. A
		// size-0 rectangle at the origin still counts the origin, so adding (5,5) gives (0,0,5,5).
		float x2 = Math.max(x + width, px);
		float y2 = Math.max(y + height, py);
		x = Math.min(x, px);
		y = Math.min(y, py);
		width = x2 - x;
		height = y2 - y;
	}

	/**
	 * True when the two rectangles overlap or touch (edges inclusive).
	 */
	public boolean intersects(SimpleRectangle r) {
		return r.x <= x + width && x <= r.x + r.width
				&& r.y <= y + height && y <= r.y + r.height;
	}

	/**
	 * Makes this rectangle, in place, its overlap with r.
	 */
	public void intersection(SimpleRectangle r) {
		// The far edges are computed first, from the old corner. Without overlap the size comes
		// out negative: (0,0,10,10) with (20,0,5,5) gives x=20 and width=-10.
		float x2 = Math.min(x + width, r.x + r.width);
		float y2 = Math.min(y + height, r.y + r.height);
		x = Math.max(x, r.x);
		y = Math.max(y, r.y);
		width = x2 - x;
		height = y2 - y;
	}

	/**
	 * True when r lies wholly inside this rectangle (edges inclusive).
	 */
	public boolean contains(SimpleRectangle r) {
		return r.x >= x && r.y >= y && r.x + r.width <= x + width
				&& r.y + r.height <= y + height;
	}

	/**
	 * Returns the rectangle as text.
	 */
	public String toString() {
		return getClass().getName() + "[x=" + x + ",y=" + y + ",width=" + width
				+ ",height=" + height + "]";
	}
}
