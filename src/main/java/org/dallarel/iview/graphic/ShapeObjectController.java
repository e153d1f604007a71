package org.dallarel.iview.graphic;

import android.view.MotionEvent;

/**
 * Handles the touches on one shape object when the view has no controller.
 * 
 * @see GraphicModel#setObjectController(ShapeObject, ShapeObjectController)
 */
public interface ShapeObjectController {

	/**
	 * Processes a motion event on an object.
	 * 
	 * @return True if the event was handled.
	 */
	boolean processMotionEvent(ShapeObject object, MotionEvent event,
			ShapeObjectControllerContext context);
}
