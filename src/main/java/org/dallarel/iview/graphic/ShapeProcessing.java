package org.dallarel.iview.graphic;

/**
 * An action applied to shape objects, for example by GraphicModel.fire.
 */
public interface ShapeProcessing {

	/**
	 * Applies the action to one object.
	 * 
	 * @param object
	 *            The object.
	 * @param param
	 *            The parameter given by the caller of the fire method.
	 */
	void proceed(ShapeObject object, Object param);
}
