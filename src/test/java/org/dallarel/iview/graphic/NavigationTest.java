/*
 * Drives GraphicView navigation: one-finger panning and two-finger pinch zoom through a
 * MultiTouchController fed with built MotionEvents, and direct calls that translate, zoom, bring
 * points into view and fit rectangles. A listener records each transform change so the tests can
 * count notifications. The view comes from TestViews.layout; fitting below maps a model corner to
 * (320, 240), the view's size.
 */
package org.dallarel.iview.graphic;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.dallarel.iview.graphic.TestViews.layout;
import static org.dallarel.iview.graphic.TestViews.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	private GraphicModel model;
	private LineShape line;
	private GraphicView view;
	/**
	 * Copies of the events heard, in order; its size is the number of notifications.
	 */
	private final List<TransformerChangedEvent> heard = new ArrayList<TransformerChangedEvent>();

	@Before
	public void setUp() {
		model = new GraphicModel();
		line = new LineShape(0, 0, 100, 50);
		model.addObject(line, 0, false);
		view = layout(model);
		view.addTransformerListener(new TransformerListener() {
			public void transformerChanged(TransformerChangedEvent event) {
				heard.add(new TransformerChangedEvent(view, event.getNewTransformer(), event.getOldTransformer()));
			}
		});
	}

	/** Sends a two-finger event with the fingers at (x1, y) and (x2, y). */
	private void pinch(int action, float x1, float x2, float y) {
		// Pointer ids 0 and 1 are the two fingers; both share y, so their distance is x2 - x1.
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		float[] xs = { x1, x2 };
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = y;
		}
		long now = SystemClock.uptimeMillis();
		// Meta and button state 0, precision 1 in x and y, and device, edge flags, source and
		// flags all 0.
		MotionEvent event = MotionEvent.obtain(now, now, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private static void assertTransform(float zoom, float x0, float y0, Transform2D t) {
		assertEquals(zoom, t.getx11(), 0.001f);
		assertEquals(zoom, t.getx22(), 0.001f);
		assertEquals(x0, t.getx0(), 0.001f);
		assertEquals(y0, t.gety0(), 0.001f);
	}

	private ShapeObject at(float x, float y) {
		return model.getObject(new SimplePoint(x, y), view);
	}

	@Test
	public void oneFingerPansTheViewWithTheFinger() {
		view.setController(new MultiTouchController());
		touch(view, ACTION_DOWN, 100, 100);
		touch(view, ACTION_MOVE, 120, 110);
		touch(view, ACTION_MOVE, 130, 120);
		touch(view, ACTION_UP, 130, 120);
		// The finger moved (30, 20) in all, so at zoom 1 the offset is (30, 20); the line's point
		// (50, 25) now shows at (80, 45), and (50, 25) maps to model (20, 5), off the line.
		assertTransform(1, 30, 20, view.getTransformer());
		assertSame(line, at(80, 45));
		assertNull(at(50, 25));

		// under zoom the grabbed point still follows the finger
		view.addTransformer(new Transform2D(2, 0, 0, 2, 0, 0));
		touch(view, ACTION_DOWN, 100, 100);
		touch(view, ACTION_MOVE, 140, 90);
		touch(view, ACTION_UP, 140, 90);
		assertTransform(2, 100, 30, view.getTransformer());
	}

	@Test
	public void twoFingersPinchToZoomAroundTheCentre() {
		view.setController(new MultiTouchController());
		touch(view, ACTION_DOWN, 110, 120);
		// The second finger comes down as pointer index 1, 100 pixels from the first.
		pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 110, 210, 120);
		pinch(ACTION_MOVE, 110, 210, 120);
		// a step under 3 pixels is ignored
		pinch(ACTION_MOVE, 110, 212, 120);
		assertTransform(1, 0, 0, view.getTransformer());
		// 100 to 110 pixels zooms in by 1 / (1 - 0.05 * 100 / 110)
		pinch(ACTION_MOVE, 110, 220, 120);
		float zoom = 1 / (1 - 0.05f * 100 / 110);
		Transform2D t = view.getTransformer();
		assertEquals(zoom, t.getx11(), 0.001f);
		// After the zoom, (160, 120) maps back to itself within a pixel.
		SimplePoint centre = new SimplePoint(160, 120);
		t.apply(centre);
		assertEquals(160, centre.x, 1);
		assertEquals(120, centre.y, 1);
		// 110 to 145 pixels is out of range and ignored
		pinch(ACTION_MOVE, 110, 255, 120);
		assertEquals(zoom, view.getTransformer().getx11(), 0.001f);
		// 145 to 130 pixels zooms out
		pinch(ACTION_MOVE, 110, 240, 120);
		assertEquals(zoom / (1 + 0.05f * 130 / 145), view.getTransformer().getx11(), 0.001f);
		// Each widening multiplies the zoom by 1 / (1 - 0.05 * old / new): from 130 to 145, 162
		// and 180 that is about 1.047 each, taking the zoom from about 1.003 to 1.15.
		pinch(ACTION_MOVE, 110, 255, 120);
		pinch(ACTION_MOVE, 110, 272, 120);
		pinch(ACTION_MOVE, 110, 290, 120);
		pinch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 110, 290, 120);
		Transform2D zoomed = view.getTransformer();
		assertEquals(1.15, zoomed.getx11(), 0.01);
		// the finger that stays pans on from where it is
		touch(view, ACTION_MOVE, 115, 125);
		touch(view, ACTION_MOVE, 120, 130);
		touch(view, ACTION_UP, 120, 130);
		Transform2D panned = view.getTransformer();
		// The finger left on the screen moved (10, 10), and the offset moves by the same in view
		// pixels.
		assertEquals(zoomed.getx0() + 10, panned.getx0(), 1);
		assertEquals(zoomed.gety0() + 10, panned.gety0(), 1);
	}

	@Test
	public void callersMoveTheViewAndListenersHearEachChangeOnce() {
		TestViews.draw(view);
		view.translate(10.7f, -4.2f, true);
		// The shift (10.7, -4.2) lands on (10, -5): both parts are rounded down to whole pixels.
		assertTransform(1, 10, -5, view.getTransformer());
		assertTrue(view.isDirty());
		assertEquals(1, heard.size());
		assertEquals(new Transform2D(), heard.get(0).getOldTransformer());

		view.addTransformer(new Transform2D(2, 0, 0, 2, 0, 0));
		// Zoom 2 is composed with the offset, doubling it to (20, -10).
		assertTransform(2, 20, -10, view.getTransformer());
		assertEquals(2, heard.size());
		// (120, 40) maps back to model ((120 - 20) / 2, (40 + 10) / 2) = (50, 25), a point on the
		// line.
		assertSame(line, at(120, 40));
		view.setGridSpace(new GridSpace(10, 10));
		SimplePoint point = new SimplePoint(47, 47);
		view.snapToGrid(point);
		assertEquals(new SimplePoint(40, 50), point);

		// Only the offset moves; the zoom stays 2, and each of these calls adds one notification,
		// four in all.
		view.makeVisible(new SimplePoint(-5, 300));
		assertTransform(2, 25, -70, view.getTransformer());
		view.makeVisible(new SimpleRectangle(300, 10, 30, 10));
		assertTransform(2, 14, -70, view.getTransformer());
		assertEquals(4, heard.size());
	}

	@Test
	public void aModelRectangleIsFittedOntoTheView() {
		// y is negated: the model rectangle 0, -100 to 200, 0 fills the view
		view.setViewToCoord(0, 0, 200, 100);
		Transform2D t = view.getTransformer();
		// The model corner (200, 0) lands on the view's bottom-right corner, (320, 240).
		SimplePoint corner = new SimplePoint(200, 0);
		t.apply(corner);
		assertEquals(new SimplePoint(320, 240), corner);
		assertEquals(1, heard.size());

		// With the ratio kept, the x and y scales come out equal.
		view.keepRatio(true);
		view.setViewToMBR(0, 0, 200, 100);
		t = view.getTransformer();
		assertEquals(t.getx11(), t.getx22(), 0);
	}

	@Test
	public void setViewToSizeFitsTheVisibleShapes() {
		model.addObject(new LineShape(-50, 20, 0, 30), 0, false);
		// Fitting leaves about a pixel of margin: the visible bounds run from x 1 to 320 and y 1
		// to 240.
		view.setViewToSize();
		SimpleRectangle bounds = view.calculateMBR();
		assertEquals(1, bounds.x, 1);
		assertEquals(1, bounds.y, 1);
		assertEquals(319, bounds.width, 1);
		assertEquals(239, bounds.height, 1);
		assertEquals(1, heard.size());

		// With equal scales, the width still fills the view and the height is centred on y 120.
		view.keepRatio(true);
		view.setViewToSize();
		Transform2D t = view.getTransformer();
		assertEquals(t.getx11(), t.getx22(), 0);
		bounds = view.calculateMBR();
		assertEquals(319, bounds.width, 1);
		assertEquals(120, bounds.y + bounds.height / 2, 1);
	}
}
