package org.dallarel.iview.graphic;

import java.util.EventListener;

/**
 * Listens to the selection changes of a GraphicModel.
 * 
 * @see GraphicModel#addSelectionController(SelectionListener)
 */
public interface SelectionListener extends EventListener {

	/**
	 * Called when an object is selected or deselected.
	 */
	void selectionChanged(SelectionChangedEvent event);
}
