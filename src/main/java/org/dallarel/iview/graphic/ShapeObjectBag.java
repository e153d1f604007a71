package org.dallarel.iview.graphic;

/**
 * A container of shape objects, such as a GraphicModel.
 */
public interface ShapeObjectBag {

	/**
	 * Returns true if the object belongs to this bag.
	 */
	boolean checkObject(ShapeObject object);
}
