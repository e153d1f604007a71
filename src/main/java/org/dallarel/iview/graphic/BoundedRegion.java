/*
 * Keeps a list of rectangles and reports their count, an enumeration over them, and the one
 * rectangle enclosing them all; empty() clears the list for the next round.
 */
package org.dallarel.iview.graphic;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The damaged rectangles of a view, waiting to be redrawn.
 */
public class BoundedRegion {

	private final Vector<SimpleRectangle> rectangles = new Vector<SimpleRectangle>();

	/**
	 * Adds a copy of the rectangle.
	 */
	public void add(SimpleRectangle r) {
		// Storing a copy means later changes to the caller's rectangle do not move the stored one.
		rectangles.addElement(new SimpleRectangle(r));
	}

	/**
	 * Removes all rectangles.
	 */
	public void empty() {
		rectangles.removeAllElements();
	}

	/**
	 * Returns the union of the rectangles; an empty region gives an empty
	 * rectangle.
	 */
	public SimpleRectangle getMBR() {
		SimpleRectangle mbr = new SimpleRectangle();
		for (int i = 0; i < rectangles.size(); i++) {
			SimpleRectangle r = rectangles.elementAt(i);
			// While the result is still empty, the rectangle replaces it instead of being merged,
			// so the empty starting rectangle's position never widens the union.
			if (mbr.isEmpty())
				mbr.reshape(r.x, r.y, r.width, r.height);
			else
				mbr.add(r);
		}
		return mbr;
	}

	/**
	 * Returns an Enumeration of the rectangles.
	 */
	public Enumeration<SimpleRectangle> iterator() {
		return rectangles.elements();
	}

	/**
	 * Returns the number of rectangles.
	 */
	public int countObject() {
		return rectangles.size();
	}
}
