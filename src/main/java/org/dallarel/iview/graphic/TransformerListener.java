package org.dallarel.iview.graphic;

import java.util.EventListener;

/**
 * Listens to the transform changes of a GraphicView.
 */
public interface TransformerListener extends EventListener {

	/**
	 * Called when the view's transform has changed.
	 */
	void transformerChanged(TransformerChangedEvent event);
}
