package org.dallarel.iview.graphic;

/**
 * Makes the selections of selected objects in place of their own createSelection.
 * 
 * @see GraphicModel#setSelectionFactory(ShapeSelectionFactory)
 */
public interface ShapeSelectionFactory {

	/**
	 * Returns the selection for an object, or null to let the object make its own.
	 */
	ShapeSelection makeSelection(ShapeObject object);
}
