/*
 * Carries a view's current controller before and after a change to a ControllerListener; the
 * source is the object passed in, and either controller may be null.
 */
package org.dallarel.iview.graphic;

import java.util.EventObject;

/**
 * Tells a ControllerListener the new and the old current controller of a view.
 */
public class ControllerChangedEvent extends EventObject {

	/**
	 * Package-private, so classes in this package can read or set them without the getters.
	 */
	GraphicViewController newController;
	GraphicViewController oldController;

	/**
	 * Creates an event of a view.
	 */
	public ControllerChangedEvent(Object source, GraphicViewController newValue,
			GraphicViewController oldValue) {
		super(source);
		newController = newValue;
		oldController = oldValue;
	}

	/**
	 * Returns the controller that is current now, or null.
	 */
	public GraphicViewController getNewController() {
		return newController;
	}

	/**
	 * Returns the controller that was current before, or null.
	 */
	public GraphicViewController getOldController() {
		return oldController;
	}
}
