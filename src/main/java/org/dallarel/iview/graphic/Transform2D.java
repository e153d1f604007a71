/*
 * Six floats that map points in place through apply and inverse. Rectangles are mapped by their
 * four corners, so the result is the axis-aligned box around them. compose chains transforms, and
 * equals and hashCode compare the exact values.
 */
package org.dallarel.iview.graphic;

import java.util.Arrays;

/**
 * An affine transform: x' = x11*x + x12*y + x0, y' = x21*x + x22*y + y0.
 * GraphicViews use it to map model coordinates to view coordinates.
 */
public class Transform2D {

	private float x11, x12, x21, x22, x0, y0;

	/**
	 * Creates the identity transform.
	 */
	public Transform2D() {
		this(1, 0, 0, 1, 0, 0);
	}

	/**
	 * Creates a copy of another transform.
	 */
	public Transform2D(Transform2D t) {
		this(t.x11, t.x12, t.x21, t.x22, t.x0, t.y0);
	}

	/**
	 * Creates a transform from its six values.
	 */
	public Transform2D(float x11, float x12, float x21, float x22, float x0,
			float y0) {
		setValues(x11, x12, x21, x22, x0, y0);
	}

	/**
	 * Sets all six values.
	 */
	public void setValues(float x11, float x12, float x21, float x22,
			float x0, float y0) {
		setValues(x11, x12, x21, x22);
		setValues(x0, y0);
	}

	/**
	 * Sets the translation only.
	 */
	public void setValues(float x0, float y0) {
		this.x0 = x0;
		this.y0 = y0;
	}

	/**
	 * Sets the linear part only.
	 */
	public void setValues(float x11, float x12, float x21, float x22) {
		this.x11 = x11;
		this.x12 = x12;
		this.x21 = x21;
		this.x22 = x22;
	}

	/** Returns x11. */
	public float getx11() {
		return x11;
	}

	/** Returns x12. */
	public float getx12() {
		return x12;
	}

	/** Returns x21. */
	public float getx21() {
		return x21;
	}

	/** Returns x22. */
	public float getx22() {
		return x22;
	}

	/** Returns the x translation. */
	public float getx0() {
		return x0;
	}

	/** Returns the y translation. */
	public float gety0() {
		return y0;
	}

	/**
	 * Transforms the point in place.
	 */
	public void apply(SimplePoint p) {
		// Both new coordinates are computed from the old x and y before move, so the new x does
		// not feed into the new y.
		p.move(x11 * p.x + x12 * p.y + x0, x21 * p.x + x22 * p.y + y0);
	}

	/**
	 * Applies the inverse transform to the point in place.
	 */
	public void inverse(SimplePoint p) {
		// Subtracts the translation, then applies the inverse of the 2x2 part, divided by its
		// determinant. Example: scale 2 with shift (4,0) maps (10,0) back to ((2*6)/4, 0) = (3,0).
		// A determinant of 0 gives infinite or NaN coordinates.
		float det = x11 * x22 - x12 * x21;
		float dx = p.x - x0;
		float dy = p.y - y0;
		p.move((x22 * dx - x12 * dy) / det, (x11 * dy - x21 * dx) / det);
	}

	/**
	 * Replaces the rectangle, in place, by the bounding box of its four
	 * transformed corners.
	 */
	public void apply(SimpleRectangle r) {
		map(r, false);
	}

	/**
	 * Replaces the rectangle, in place, by the bounding box of its four
	 * corners under the inverse transform.
	 */
	public void inverse(SimpleRectangle r) {
		map(r, true);
	}

	private void map(SimpleRectangle r, boolean inverse) {
		SimpleRectangle box = null;
		SimplePoint p = new SimplePoint();
		for (int i = 0; i < 4; i++) {
			// i = 0, 1, 2, 3 give the corners (x,y), (x+w,y), (x,y+h) and (x+w,y+h).
			p.move(i % 2 == 0 ? r.x : r.x + r.width, i < 2 ? r.y : r.y + r.height);
			if (inverse)
				inverse(p);
			else
				apply(p);
			// The first mapped corner seeds a box of size 0 and the rest are added, so the origin
			// is never pulled into the box.
			if (box == null)
				box = new SimpleRectangle(p.x, p.y, 0, 0);
			else
				box.add(p.x, p.y);
		}
		r.reshape(box.x, box.y, box.width, box.height);
	}

	/**
	 * Makes this transform "first this, then t": the result maps p to
	 * t(this(p)).
	 */
	public void compose(Transform2D t) {
		// The matrix product of t and this, with all six values computed from the old ones before
		// they are set. Example: if this scales by 2 and t shifts x by 5, the result has x11=2 and
		// x0=5, so p maps to 2p+5.
		setValues(t.x11 * x11 + t.x12 * x21, t.x11 * x12 + t.x12 * x22,
				t.x21 * x11 + t.x22 * x21, t.x21 * x12 + t.x22 * x22,
				t.x11 * x0 + t.x12 * y0 + t.x0, t.x21 * x0 + t.x22 * y0 + t.y0);
	}

	/**
	 * Returns the linear scale of the transform, the square root of the
	 * absolute determinant.
	 */
	public float zoomFactor() {
		// A scale of 2 by 3 gives the square root of 6, about 2.449, and a pure rotation gives 1.
		return (float) Math.sqrt(Math.abs(x11 * x22 - x12 * x21));
	}

	/**
	 * True when the other object is a Transform2D with the same six values.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof Transform2D))
			return false;
		Transform2D t = (Transform2D) obj;
		// Exact == on each value, so values that differ only by rounding are not equal.
		return x11 == t.x11 && x12 == t.x12 && x21 == t.x21 && x22 == t.x22
				&& x0 == t.x0 && y0 == t.y0;
	}

	/**
	 * A hash of the six values, consistent with equals.
	 */
	public int hashCode() {
		// Adding 0 turns -0 into 0, which equals treats as the same value.
		return Arrays.hashCode(new float[] { x11 + 0f, x12 + 0f, x21 + 0f,
				x22 + 0f, x0 + 0f, y0 + 0f });
	}
}
