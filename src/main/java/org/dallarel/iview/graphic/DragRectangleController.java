/*
 * Tracks one drag from press to lift, keeping the press point and the rectangle between it and the
 * finger. Each move asks the view to redraw so drawGhost outlines the new rectangle, and lift or
 * cancel hands a rectangle to trigger. The dragging flag gates moves and the outline, so moves or
 * lifts without an earlier press are ignored.
 */
package org.dallarel.iview.graphic;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

/**
 * A rubber band: the rectangle between the press and the finger, handed to trigger when the
 * finger lifts.
 */
public abstract class DragRectangleController extends GraphicViewController {

	private boolean dragging = false;
	private final SimplePoint startPoint = new SimplePoint();
	private final SimpleRectangle rectangle = new SimpleRectangle();

	protected void processMotionEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			dragging = true;
			startPoint.move(event.getX(), event.getY());
			rectangle.reshape(event.getX(), event.getY(), 0, 0);
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragging) {
				drawGhost();
				// The rectangle is stretched between two redraw requests; drawGhost() only
				// invalidates the view, and the outline is drawn later from the current rectangle.
				stretch(event);
				drawGhost();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				stretch(event);
				// Clearing the flag before the last redraw makes drawGhost(Canvas, Paint) skip the
				// outline; trigger gets a copy, so the next press can reshape this rectangle.
				dragging = false;
				drawGhost();
				trigger(event, new SimpleRectangle(rectangle));
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled drag ends with the rectangle shrunk to the press point.
			if (dragging) {
				dragging = false;
				drawGhost();
				trigger(event, new SimpleRectangle(startPoint.x, startPoint.y, 0, 0));
			}
			break;
		}
	}

	/**
	 * Stretches the rectangle between the press and the finger.
	 */
	private void stretch(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		// Example: a press at (10, 20) and the finger at (4, 30) give x 4, y 20, width 6, height
		// 10.
		rectangle.reshape(Math.min(startPoint.x, x), Math.min(startPoint.y, y),
				Math.abs(x - startPoint.x), Math.abs(y - startPoint.y));
	}

	/**
	 * Outlines the rectangle while dragging.
	 */
	protected void drawGhost(Canvas canvas, Paint paint) {
		if (dragging)
			canvas.drawRect(rectangle.x, rectangle.y, rectangle.x + rectangle.width,
					rectangle.y + rectangle.height, paint);
	}

	/**
	 * Called with the final rectangle, in view coordinates, when the finger lifts.
	 */
	protected abstract boolean trigger(MotionEvent event, SimpleRectangle rectangle);
}
