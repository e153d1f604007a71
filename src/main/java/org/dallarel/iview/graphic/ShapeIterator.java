package org.dallarel.iview.graphic;

/**
 * Iterates over shape objects.
 */
public interface ShapeIterator {

	/**
	 * Returns true if there is another object.
	 */
	boolean hasNext();

	/**
	 * Returns the next object.
	 */
	ShapeObject next();
}
