package org.dallarel.iview.graphic;

import java.util.EventListener;

/**
 * Listens to the changes of a GraphicView's current controller.
 */
public interface ControllerListener extends EventListener {

	/**
	 * Called when the view's current controller has changed.
	 */
	void controllerChanged(ControllerChangedEvent event);
}
