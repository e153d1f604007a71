/*
 * Only a press is handled here. It hit-tests the model at the touch point, adjusts the selection,
 * and then hands control, with the same event, to a move controller or a rubber-band controller
 * for the rest of the gesture. The two flags are plain settings with getters and setters.
 */
package org.dallarel.iview.graphic;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

/**
 * The editing controller: a press on a shape selects it and starts a MoveSelectionController, a
 * press on empty space starts a rubber band (MultipleSelectionController). The pushed controller
 * removes itself when done, and this one is current again.
 */
public class SelectionController extends GraphicViewController {

	private boolean opaqueMove = false;
	private boolean showingMovingObject = true;

	protected void processMotionEvent(MotionEvent event) {
		// Anything but a press is ignored by this controller.
		if (event.getAction() != MotionEvent.ACTION_DOWN)
			return;
		GraphicView view = getGraphicView();
		GraphicModel model = getGraphicModel();
		ShapeObject object = model.getObject(new SimplePoint(event.getX(), event.getY()), view);
		if (object != null) {
			// Pressing an object that is already selected keeps the current selection, which may
			// hold several objects. Pressing an unselected one clears the others first, so it ends
			// up alone.
			if (model.getSelection(object) == null) {
				model.releaseAll(true);
				selectObject(object);
			}
			view.setController(new MoveSelectionController(this), event);
		} else {
			// Empty space clears the selection before the rubber band starts.
			model.releaseAll(true);
			view.setController(new MultipleSelectionController(this), event);
		}
	}

	/**
	 * Selects an object.
	 */
	public void selectObject(ShapeObject object) {
		getGraphicModel().setSelected(object, true, true);
	}

	/**
	 * Returns true if the shapes move during the drag rather than when the finger lifts.
	 */
	public boolean isOpaqueMove() {
		return opaqueMove;
	}

	public void setOpaqueMove(boolean opaqueMove) {
		this.opaqueMove = opaqueMove;
	}

	/**
	 * Returns true if a single moving shape is drawn as the ghost instead of a rectangle.
	 */
	public boolean isShowingMovingObject() {
		return showingMovingObject;
	}

	public void setShowingMovingObject(boolean showingMovingObject) {
		this.showingMovingObject = showingMovingObject;
	}

	/**
	 * Draws an object shifted so that its bounds in the view start at the ghost's corner.
	 */
	public void drawGhostMove(Canvas canvas, ShapeObject object, SimpleRectangle ghost) {
		Transform2D t = getTransformer();
		SimpleRectangle bounds = object.getMBR(t);
		Paint paint = object.getPaint();
		// The paint's color is saved and set back after draw, so a color change made while drawing
		// the ghost does not stay on the paint, which the objects of a layer share.
		int color = paint.getColor();
		canvas.save();
		// The shift is the ghost corner minus the bounds corner. Bounds at (10,10) and a ghost at
		// (40,25) draw the object 30 right and 15 down.
		canvas.translate(ghost.x - bounds.x, ghost.y - bounds.y);
		object.draw(canvas, t);
		canvas.restore();
		paint.setColor(color);
	}
}
