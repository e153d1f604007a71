/*
 * Drives a SelectionController with real touch events on a 320 x 240 view holding a red line a and
 * a blue line b. The tests check which lines end up selected, where they move and which controller
 * the view holds afterwards. Native graphics mode lets the drag test read drawn pixels. Lines sit
 * on half-pixel y values, so expected points keep the .5. Each gesture is a down, optional moves
 * and an up or cancel, sent through TestViews.touch.
 */
package org.dallarel.iview.graphic;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.dallarel.iview.graphic.TestViews.draw;
import static org.dallarel.iview.graphic.TestViews.layout;
import static org.dallarel.iview.graphic.TestViews.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TouchEditingTest {

	private GraphicModel model;
	private LineShape a;
	private LineShape b;
	private GraphicView view;
	private SelectionController selection;

	@Before
	public void setUp() {
		model = new GraphicModel();
		a = TestViews.line(13, 13.5f, 53, 13.5f, Color.RED, 0);
		b = TestViews.line(13, 63.5f, 53, 63.5f, Color.BLUE, 0);
		model.addObject(a, 0, false);
		model.addObject(b, 0, false);
		view = layout(model);
		view.setBackgroundColor(Color.WHITE);
		selection = new SelectionController();
		view.setController(selection);
	}

	private Set<ShapeObject> selected() {
		Set<ShapeObject> set = new HashSet<ShapeObject>();
		for (ShapeIterator iter = model.getSelectedObjects(); iter.hasNext();)
			set.add(iter.next());
		return set;
	}

	/**
	 * Sends one gesture with a single move, so the offset is the whole distance from press to
	 * lift.
	 */
	private void drag(float x1, float y1, float x2, float y2) {
		touch(view, ACTION_DOWN, x1, y1);
		touch(view, ACTION_MOVE, x2, y2);
		touch(view, ACTION_UP, x2, y2);
	}

	@Test
	public void aTapSelectsTheLineAndReleasesTheOthers() {
		final List<String> changes = new ArrayList<String>();
		view.addControllerListener(new ControllerListener() {
			public void controllerChanged(ControllerChangedEvent event) {
				changes.add(event.getNewController().getClass().getSimpleName());
			}
		});
		// b is selected first so the tap can be seen releasing it.
		model.setSelected(b, true, false);
		touch(view, ACTION_DOWN, 30, 14);
		touch(view, ACTION_UP, 30, 14);
		assertEquals(new HashSet<ShapeObject>(Arrays.asList(a)), selected());
		// A tap with no move must not shift the line.
		assertEquals(new SimplePoint(13, 13.5f), a.getFromPoint());
		assertSame(selection, view.getController());
		// During the press the view hands over to a MoveSelectionController and takes the
		// SelectionController back on release, so exactly two changes are heard.
		assertEquals(Arrays.asList("MoveSelectionController", "SelectionController"), changes);
	}

	@Test
	public void aDragMovesTheSelectionWhenTheFingerLifts() {
		touch(view, ACTION_DOWN, 33, 13);
		// The finger moves by (30, 20) from the press.
		touch(view, ACTION_MOVE, 63, 33);
		// the moving line follows the finger as the ghost; the line stays until the finger lifts
		int ghost = draw(view).getPixel(63, 33);
		// With the moving object shown, the ghost is drawn in a's red at the moved position.
		assertTrue(Color.red(ghost) == 255 && Color.green(ghost) < 160);
		assertEquals(new SimplePoint(13, 13.5f), a.getFromPoint());
		selection.setShowingMovingObject(false);
		ghost = draw(view).getPixel(43, 33);
		// Without the moving object, (43, 33), on the moved line's path, shows a dark grey with
		// equal red and green instead of red.
		assertTrue(Color.red(ghost) < 128 && Color.red(ghost) == Color.green(ghost));

		touch(view, ACTION_UP, 63, 33);
		// Only on lift is the offset applied: a's from point (13, 13.5) plus (30, 20) gives (43,
		// 33.5), and b was not selected, so it stays.
		assertEquals(new SimplePoint(43, 33.5f), a.getFromPoint());
		assertEquals(new SimplePoint(13, 63.5f), b.getFromPoint());
		assertSame(selection, view.getController());
	}

	@Test
	public void aCancelledDragMovesNothingAndEndsItsController() {
		touch(view, ACTION_DOWN, 33, 13);
		touch(view, ACTION_MOVE, 63, 33);
		touch(view, MotionEvent.ACTION_CANCEL, 63, 33);
		// A cancel after a move drops the offset, and the view still returns to the selection
		// controller.
		assertEquals(new SimplePoint(13, 13.5f), a.getFromPoint());
		assertSame(selection, view.getController());

		// A press on empty space starts a rubber band from (150, 200) to (5, 5) that would cover a
		// and b; cancelling it must select nothing.
		touch(view, ACTION_DOWN, 150, 200);
		touch(view, ACTION_MOVE, 5, 5);
		touch(view, MotionEvent.ACTION_CANCEL, 5, 5);
		assertTrue(selected().isEmpty());
		assertSame(selection, view.getController());

		// the next press is a fresh drag
		drag(33, 63, 43, 73);
		// b moves by the drag's (10, 10), from (13, 63.5) to (23, 73.5), so no state from the
		// cancelled gestures carries over.
		assertEquals(new SimplePoint(23, 73.5f), b.getFromPoint());
	}

	@Test
	public void anOpaqueMoveMovesTheShapeDuringTheDrag() {
		selection.setOpaqueMove(true);
		touch(view, ACTION_DOWN, 33, 13);
		touch(view, ACTION_MOVE, 43, 23);
		// In opaque mode each move applies at once: the offset (10, 10) from the press already
		// shifts a to (23, 23.5).
		assertEquals(new SimplePoint(23, 23.5f), a.getFromPoint());
		touch(view, ACTION_MOVE, 53, 23);
		touch(view, ACTION_UP, 53, 23);
		// Offsets are measured from the press, not from the last move: the total (20, 10) gives
		// (33, 23.5), not a sum of steps.
		assertEquals(new SimplePoint(33, 23.5f), a.getFromPoint());
	}

	@Test
	public void theGridSnapsTheMove() {
		LineShape c = new LineShape(113, 113, 153, 113);
		model.addObject(c, 0, false);
		view.setGridSpace(new GridSpace(10, 10));
		drag(133, 113, 145, 120);
		// The raw drag offset (12, 7) would put c's from point at (125, 120); with a 10 x 10 grid
		// it lands on (130, 120).
		assertEquals(new SimplePoint(130, 120), c.getFromPoint());
	}

	@Test
	public void aRubberBandSelectsTheShapesInside() {
		LineShape outside = new LineShape(100, 100, 200, 100);
		model.addObject(outside, 0, false);
		final List<ShapeObject> heard = new ArrayList<ShapeObject>();
		model.addSelectionController(new SelectionListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				heard.add(event.getObject());
			}
		});
		// The band from (5, 5) to (60, 70) encloses a (x 13 to 53, y 13.5) and b (y 63.5) but not
		// the line from x 100 to 200.
		drag(5, 5, 60, 70);
		assertEquals(new HashSet<ShapeObject>(Arrays.asList(a, b)), selected());
		// One selection event per enclosed line.
		assertEquals(2, heard.size());
		assertFalse(model.getSelectingFlag());
		assertSame(selection, view.getController());

		// a tap on empty space releases everything
		drag(150, 200, 150, 200);
		assertTrue(selected().isEmpty());
	}

	@Test
	public void withoutAControllerTouchesGoToTheObjectController() {
		view.removeController();
		assertNull(view.getController());
		final List<Integer> actions = new ArrayList<Integer>();
		model.setObjectController(b, new ShapeObjectController() {
			public boolean processMotionEvent(ShapeObject object, MotionEvent event,
					ShapeObjectControllerContext context) {
				assertNotNull(context.getGraphicModel());
				actions.add(event.getAction());
				return true;
			}
		});
		// Only b has an object controller, so a gesture starting on a reaches none.
		drag(30, 14, 80, 80);
		assertTrue(actions.isEmpty());
		drag(30, 62, 80, 80);
		// The press at (30, 62) hits b near its y of 63.5. The move and the lift far off at (80,
		// 80) still go to b's controller, which keeps the whole gesture.
		assertEquals(Arrays.asList(ACTION_DOWN, ACTION_MOVE, ACTION_UP), actions);
	}
}
