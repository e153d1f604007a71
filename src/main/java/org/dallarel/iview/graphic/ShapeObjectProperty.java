/*
 * Per-object flags the model attaches to a shape while the shape belongs to it. They are the layer
 * it sits in, the selectable, movable and editable flags (all true by default), and canTranslate.
 */
package org.dallarel.iview.graphic;

/**
 * The model's flags for one object, attached to it while it is in the model.
 * 
 * @see GraphicModel#createObjectProperty(ShapeObject)
 */
public class ShapeObjectProperty {

	/** The layer the object is in. */
	GraphicLayer layer;

	private boolean selectable = true;
	private boolean movable = true;
	private boolean editable = true;

	/**
	 * Returns true if the object can be selected.
	 */
	public boolean isSelectable() {
		return selectable;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	/**
	 * Returns true if the object can be moved.
	 */
	public boolean isMovable() {
		return movable;
	}

	public void setMovable(boolean movable) {
		this.movable = movable;
	}

	/**
	 * Returns true if the object can be edited.
	 */
	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	/**
	 * Returns true if an unmovable object may still be translated with the selection. A subclass
	 * may allow it.
	 */
	public boolean canTranslate() {
		// Only a subclass override can return true.
		return false;
	}
}
