/*
 * Wraps the model's selection iterator and turns each selection into its selected object, so
 * callers get objects rather than selections.
 */
package org.dallarel.iview.graphic;

/**
 * Iterates over the selected objects of a model, that is the objects of the selections in the
 * selection layer.
 */
final class ShapeSelectionIterator implements ShapeIterator {

	private final ShapeIterator selections;

	ShapeSelectionIterator(GraphicModel model) {
		selections = model.getAllSelection();
	}

	public boolean hasNext() {
		return selections.hasNext();
	}

	public ShapeObject next() {
		// Every item must be a ShapeSelection, or the cast throws ClassCastException.
		return ((ShapeSelection) selections.next()).getObject();
	}
}
