/*
 * Carries a view's transform from before and after a change to TransformerListener callbacks,
 * keeping both references as given and returning them through two getters.
 */
package org.dallarel.iview.graphic;

import java.util.EventObject;

/**
 * Tells a TransformerListener the new and the old transform of a view.
 */
public class TransformerChangedEvent extends EventObject {

	/**
	 * Package-visible, so code in this package can read or replace them without the getters.
	 */
	Transform2D newTransformer;
	Transform2D oldTransformer;

	/**
	 * Creates an event of a view.
	 */
	public TransformerChangedEvent(Object source, Transform2D newValue, Transform2D oldValue) {
		super(source);
		newTransformer = newValue;
		oldTransformer = oldValue;
	}

	/**
	 * Returns the transform after the change.
	 */
	public Transform2D getNewTransformer() {
		return newTransformer;
	}

	/**
	 * Returns the transform before the change.
	 */
	public Transform2D getOldTransformer() {
		return oldTransformer;
	}
}
