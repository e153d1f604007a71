/*
 * Chains the per-layer iterators of a model, moving to the next layer whenever the current one
 * runs out.
 */
package org.dallarel.iview.graphic;

/**
 * Iterates over the objects of every content layer of a model, in layer order.
 */
final class ObjectIterator implements ShapeIterator {

	private final GraphicModel model;
	private int layer = 0;
	private ShapeIterator current;

	ObjectIterator(GraphicModel model) {
		this.model = model;
		current = model.layers[0].getIterator();
	}

	public boolean hasNext() {
		// The last layer holds the selections and is skipped.
		while (!current.hasNext()) {
			// With three layers it visits layers 0 and 1 and stops when the index reaches 2.
			if (++layer >= model.layers.length - 1)
				return false;
			current = model.layers[layer].getIterator();
		}
		return true;
	}

	public ShapeObject next() {
		hasNext();
		return current.next();
	}
}
