/*
 * Checks how GraphicModel keeps selections for three lines, a and b added with 0 and c with 1,
 * against a view laid out by TestViews. Each test changes the selection through the model and
 * reads it back several ways: by object, by count, by iterating, and by hit-testing a view point.
 * A change to how selections are stored or how handles are hit therefore fails more than one
 * assertion. The last two tests check that selection listeners hear each change in order and that
 * a set selection factory builds every new selection.
 */
package org.dallarel.iview.graphic;

import static org.dallarel.iview.graphic.TestViews.layout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectionTest {

	private GraphicModel model;
	private LineShape a;
	private LineShape b;
	private LineShape c;
	private GraphicView view;

	@Before
	public void setUp() {
		model = new GraphicModel(2);
		a = new LineShape(10, 10, 50, 10);
		b = new LineShape(10, 60, 50, 60);
		c = new LineShape(10, 110, 50, 110);
		model.addObject(a, 0, false);
		model.addObject(b, 0, false);
		model.addObject(c, 1, false);
		view = layout(model);
	}

	/**
	 * Drains the iterator into a set, so the assertions do not depend on the order in which the
	 * model returns objects.
	 */
	private static Set<ShapeObject> all(ShapeIterator iter) {
		Set<ShapeObject> set = new HashSet<ShapeObject>();
		while (iter.hasNext())
			set.add(iter.next());
		return set;
	}

	private ShapeSelection selectionAt(float x, float y) {
		return model.getSelection(new SimplePoint(x, y), view);
	}

	@Test
	public void selectionsFollowTheirObjectsUntilReleased() {
		model.setSelected(a, true, false);
		// Selecting a second time must not add another selection: with c added below, the count is
		// 2, not 3.
		model.setSelected(a, true, false);
		model.setSelected(c, true, true);
		assertEquals(2, model.countSelection());
		assertSame(a, model.getSelection(a).getObject());
		assertEquals(new HashSet<ShapeObject>(Arrays.asList(a, c)), all(model.getSelectedObjects()));
		// a handle on each point, nothing between them
		assertSame(model.getSelection(a), selectionAt(51, 11));
		// (30, 10) is the middle of a, on the line but away from both end handles, so it must hit
		// nothing.
		assertNull(selectionAt(30, 10));

		model.setSelected(a, false, true);
		// Deselecting drops the selection object itself, so neither a lookup by object nor a hit
		// on the old handle finds it.
		assertNull(model.getSelection(a));
		assertNull(selectionAt(51, 11));

		model.setSelected(a, true, false);
		model.releaseAll(true);
		assertEquals(0, model.countSelection());

		model.setSelected(a, true, false);
		model.setSelected(c, true, false);
		// Unlike releaseAll, this deletes the selected objects a and c from the model, leaving
		// only b, and leaves no selection behind.
		model.removeAllSelection(true);
		assertEquals(new HashSet<ShapeObject>(Arrays.asList(b)), all(model.getAllObject()));
		assertEquals(0, model.countSelection());
	}

	@Test
	public void unselectableObjectsAndLayersAreNotSelected() {
		model.setSelectable(a, false);
		// The 1 here matches the int passed to addObject for c, so c is refused even though c
		// itself was never marked unselectable.
		model.setSelectable(1, false);
		model.setSelected(a, true, false);
		model.setSelected(c, true, false);
		model.setSelected(b, true, false);
		assertEquals(new HashSet<ShapeObject>(Arrays.asList(b)), all(model.getSelectedObjects()));
		try {
			model.setSelected(new LineShape(0, 0, 1, 1), true, false);
			// An AssertionError is not an IllegalArgumentException, so this throw escapes the
			// empty catch and fails the test when no exception came.
			throw new AssertionError("an object outside the model was selected");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void translateSelectionMovesSelectedShapesByAViewOffset() {
		// The view scales by 2, so the view offset (10, 4) becomes the model offset (5, 2), and
		// a's from point goes from (10, 10) to (15, 12).
		view.addTransformer(new Transform2D(2, 0, 0, 2, 0, 0));
		model.setSelected(a, true, false);
		model.setSelected(b, true, false);
		// b is selected but its move flag is off, so translateSelection must leave it at (10, 60).
		model.setMoveFlag(b, false);

		model.translateSelection(10, 4, view);
		assertEquals(new SimplePoint(15, 12), a.getFromPoint());
		assertEquals(new SimplePoint(10, 60), b.getFromPoint());
		// the selection moved with its object: its handle is at the new point
		assertSame(model.getSelection(a), selectionAt(110, 24));
		// a's end point moved from (50, 10) to (55, 12), which the scale shows at view (110, 24).
		// View (60, 24) maps back to model (30, 12), the middle of the moved line, so object hit
		// tests use the new position too.
		assertSame(a, model.getObject(new SimplePoint(60, 24), view));
	}

	@Test
	public void listenersHearEachChangeAndTheHeldBackNoticeComesLast() {
		final List<String> heard = new ArrayList<String>();
		model.addSelectionController(new SelectionListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// Labels each event by its object and by whichever of the two flags it carries.
				heard.add((event.getObject() == a ? "a" : "b") + (event.isSelecting() ? " selecting" : "")
						+ (event.isDeselecting() ? " deselecting" : ""));
			}
		});
		model.setSelected(a, true, false);
		model.setSelected(b, true, false);
		// Events from plain setSelected calls carry neither the selecting nor the deselecting
		// flag.
		assertEquals(Arrays.asList("a", "b"), heard);

		heard.clear();
		model.releaseAll(false);
		// releaseAll(false) sends one event per selected object, a before b. Both events are
		// marked selecting, and only the last is also marked deselecting.
		assertEquals(Arrays.asList("a selecting", "b selecting deselecting"), heard);
	}

	@Test
	public void aSelectionFactoryMakesTheSelections() {
		final List<ShapeObject> made = new ArrayList<ShapeObject>();
		model.setSelectionFactory(new ShapeSelectionFactory() {
			public ShapeSelection makeSelection(ShapeObject object) {
				// Called once for each new selection with its object; the returned selection is
				// what getSelection(b) gives back.
				made.add(object);
				return new PointSetSelection(object);
			}
		});
		model.setSelected(b, true, false);
		assertEquals(Arrays.asList(b), made);
		assertTrue(model.getSelection(b) instanceof PointSetSelection);
	}
}
