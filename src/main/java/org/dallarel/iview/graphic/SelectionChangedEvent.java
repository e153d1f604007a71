/*
 * A selection notice whose fields the model fills in before each call, because one instance is
 * reused. A listener should read the values during the call rather than keep the event.
 */
package org.dallarel.iview.graphic;

import java.util.EventObject;

/**
 * Tells a SelectionListener which object was selected or deselected. The model reuses one event
 * for every notice.
 */
public class SelectionChangedEvent extends EventObject {

	/** The object whose selection changed. */
	ShapeObject object;

	/** The model's selecting flag at the time of the notice. */
	boolean selecting;

	/** True when the notice is the one held back until the selecting flag was cleared. */
	boolean deselecting;

	/**
	 * Creates an event of a model.
	 */
	public SelectionChangedEvent(GraphicModel model) {
		super(model);
	}

	/**
	 * Returns the object whose selection changed.
	 */
	public ShapeObject getObject() {
		return object;
	}

	/**
	 * Returns true if the selecting flag was set.
	 */
	public boolean isSelecting() {
		return selecting;
	}

	/**
	 * Returns true if this is the notice sent when the selecting flag was cleared.
	 */
	public boolean isDeselecting() {
		return deselecting;
	}
}
