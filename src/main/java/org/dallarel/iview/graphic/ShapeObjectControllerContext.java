package org.dallarel.iview.graphic;

/**
 * What a ShapeObjectController is given about the view the event came from.
 */
public interface ShapeObjectControllerContext {

	/**
	 * Returns the model shown in the view.
	 */
	GraphicModel getGraphicModel();

	/**
	 * Returns a copy of the view's transform.
	 */
	Transform2D getTransformer();
}
