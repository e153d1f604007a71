/*
 * Holds a model's selection listeners together with the single event object that every notice
 * reuses. That event is created once, here, with the model as its source.
 */
package org.dallarel.iview.graphic;

import java.util.Vector;

/**
 * The selection listeners of a model and the event they are sent.
 */
final class SelectionNotifier {

	/** The model whose selection is watched. */
	final GraphicModel model;

	/** The registered SelectionListeners. */
	final Vector listeners = new Vector(2);

	/** The event sent with every notice. */
	final SelectionChangedEvent event;

	SelectionNotifier(GraphicModel model) {
		this.model = model;
		event = new SelectionChangedEvent(model);
	}
}
