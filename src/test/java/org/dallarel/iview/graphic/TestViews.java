/*
 * Shared Robolectric helpers that give every test one fixed 320 x 240 geometry. Touch coordinates,
 * hit tests and bitmap pixels then all use the same frame. layout must run before draw or touch so
 * the view has a size, and line presets a LineShape's colour and stroke width.
 */
package org.dallarel.iview.graphic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helpers: a laid-out view, its pixels, lines and touches.
 */
final class TestViews {

	static final int WIDTH = 320;
	static final int HEIGHT = 240;

	/** A view of the model laid out at 320 x 240. */
	static GraphicView layout(GraphicModel model) {
		GraphicView view = new GraphicView(RuntimeEnvironment.getApplication(), model);
		// Exact measure specs followed by layout give the view its real width and height; without
		// them both stay 0 for hit tests and drawing.
		view.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, WIDTH, HEIGHT);
		return view;
	}

	/** The view drawn into a bitmap. */
	static Bitmap draw(GraphicView view) {
		// The bitmap is the same size as the laid-out view, so every drawn pixel lands in it.
		Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	static LineShape line(float x1, float y1, float x2, float y2, int color, float width) {
		LineShape line = new LineShape(x1, y1, x2, y2);
		line.setForeground(color);
		line.setLineWidth(width);
		return line;
	}

	/** Sends a one-finger touch to the view. */
	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// The same uptime serves as both down time and event time, with meta state 0; recycle
		// hands the event back to the MotionEvent pool once dispatch returns.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}
