/*
 * Base for touch controllers: the view binds one through controllerRegistered and unbinds it
 * through controllerReleased, and in between the getters reach the view, its model and a copy of
 * its transform. Subclasses handle touches in processMotionEvent, call drawGhost() to request a
 * redraw, and draw their ghost in drawGhost(Canvas, Paint), which handleExpose calls with a
 * prepared paint.
 */
package org.dallarel.iview.graphic;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

/**
 * Base of the controllers of a GraphicView. The view hands the touches to its current controller,
 * and lets it draw a ghost over the model.
 * 
 * @see GraphicView#setController(GraphicViewController)
 */
public abstract class GraphicViewController {

	/** The view this controller is registered to, or null. */
	private GraphicView view;

	/** The kinds of events the controller asked for. */
	private long eventMask;

	/**
	 * Returns the view this controller is registered to, or null.
	 */
	public GraphicView getGraphicView() {
		return view;
	}

	/**
	 * Returns the model of the view, or null without a view.
	 */
	public GraphicModel getGraphicModel() {
		return view == null ? null : view.getGraphicModel();
	}

	/**
	 * Returns a copy of the view's transform, or null without a view.
	 */
	public Transform2D getTransformer() {
		return view == null ? null : view.getTransformer();
	}

	/**
	 * Records the kinds of events the controller asks for.
	 */
	protected void enableEvents(long mask) {
		eventMask |= mask;
	}

	/**
	 * Handles a touch on the view; nothing here.
	 */
	protected void processMotionEvent(MotionEvent event) {
	}

	/**
	 * Called when the controller is set on a view.
	 */
	protected void controllerRegistered(GraphicView view) {
		this.view = view;
	}

	/**
	 * Called when the controller is removed from its view.
	 */
	protected void controllerReleased() {
		view = null;
	}

	/**
	 * Asks the view to redraw, so the ghost is drawn at its new place.
	 */
	protected void drawGhost() {
		if (view != null)
			view.invalidate();
	}

	/**
	 * Draws the ghost; nothing here.
	 */
	protected void drawGhost(Canvas canvas, Paint paint) {
	}

	/**
	 * Draws the ghost over the model with an outline paint, in the view's default ghost colour
	 * when it is set.
	 */
	public void handleExpose(Canvas canvas, Paint paint) {
		// Style and colour are set on the caller's paint itself, so they stay set after the call;
		// a ghost colour of 0 counts as unset and keeps the paint's colour.
		paint.setStyle(Paint.Style.STROKE);
		if (view != null && view.getDefaultGhostColor() != 0)
			paint.setColor(view.getDefaultGhostColor());
		drawGhost(canvas, paint);
	}

	/**
	 * Moves the view so that a point in view coordinates is visible.
	 */
	public void makeVisible(SimplePoint point) {
		// Needs a registered view; after controllerReleased the view is null and this throws
		// NullPointerException.
		view.makeVisible(point);
	}
}
