/*
 * A shape drawn for a selected object, holding a fixed reference to that object. It ignores
 * transforms, so transforming shapes leaves it alone, and it returns no selection of its own;
 * subclasses still supply bounds, hit test, drawing and copy.
 */
package org.dallarel.iview.graphic;

/**
 * The selection of a selected object, kept in the model's selection layer. It follows its object
 * and is never transformed itself.
 */
public abstract class ShapeSelection extends ShapeObject {

	private final ShapeObject object;

	public ShapeSelection(ShapeObject object) {
		this.object = object;
	}

	/**
	 * Returns the selected object.
	 */
	public ShapeObject getObject() {
		return object;
	}

	/**
	 * Does nothing: the selection follows its object.
	 */
	public void fireTransform(Transform2D xform) {
	}

	/**
	 * Returns null: a selection is not selected itself.
	 */
	public ShapeSelection createSelection() {
		return null;
	}
}
