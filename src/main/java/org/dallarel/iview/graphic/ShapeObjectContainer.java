/*
 * Wraps a Vector of shapes kept in the order added. elements iterates over a copy taken when it is
 * called, so objects added or removed afterwards do not change that iteration.
 */
package org.dallarel.iview.graphic;

import java.util.Vector;

/**
 * A growable list of shape objects in insertion order.
 */
final class ShapeObjectContainer {

	private final Vector objects;

	ShapeObjectContainer(int capacity) {
		objects = new Vector(capacity);
	}

	void addElement(ShapeObject object) {
		objects.add(object);
	}

	boolean removeElement(ShapeObject object) {
		// Vector.remove drops the first entry equal to the object and returns false if there is
		// none.
		return objects.remove(object);
	}

	int size() {
		return objects.size();
	}

	/**
	 * Iterates over a snapshot, so objects can be removed while iterating.
	 */
	ShapeIterator elements() {
		final Object[] snapshot = objects.toArray();
		return new ShapeIterator() {
			private int next = 0;

			public boolean hasNext() {
				return next < snapshot.length;
			}

			public ShapeObject next() {
				return (ShapeObject) snapshot[next++];
			}
		};
	}
}
