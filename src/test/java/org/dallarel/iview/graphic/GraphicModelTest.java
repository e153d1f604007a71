/*
 * Exercises GraphicModel under Robolectric: layer growth and insertion, picking objects at a point
 * through a GraphicView laid out by TestViews.layout, area queries, visibility and selection
 * flags, change notifications, and the store of named values and per-layer tables. Small helpers
 * turn iterators and callback-based queries into sets, so the tests compare membership and ignore
 * order. Each test builds its own model, so the tests share no state.
 */
package org.dallarel.iview.graphic;

import static org.dallarel.iview.graphic.TestViews.layout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.ubiworks.mobile.protocol.mdbc.android.MTable;

@RunWith(RobolectricTestRunner.class)
public class GraphicModelTest {

	/**
	 * Drains the iterator into a set, dropping order and duplicates, because the tests only
	 * compare membership.
	 */
	private static Set<ShapeObject> all(ShapeIterator iter) {
		Set<ShapeObject> set = new HashSet<ShapeObject>();
		while (iter.hasNext())
			set.add(iter.next());
		return set;
	}

	/**
	 * Gathers every object the model hands to the callback; crossing picks fireIntersects, where
	 * touching the area is enough, and otherwise fireInside, which the assertions below show needs
	 * the whole shape inside.
	 */
	private static Set<ShapeObject> inside(GraphicModel model, SimpleRectangle area, boolean crossing) {
		final Set<ShapeObject> found = new HashSet<ShapeObject>();
		ShapeProcessing collect = new ShapeProcessing() {
			public void proceed(ShapeObject object, Object param) {
				found.add(object);
			}
		};
		if (crossing)
			model.fireIntersects(collect, null, area, null);
		else
			model.fireInside(collect, null, area, null);
		return found;
	}

	/**
	 * The point is in view coordinates and goes through the view's transform; NavigationTest shows
	 * this after a pan.
	 */
	private static ShapeObject at(GraphicModel model, GraphicView view, float x, float y) {
		return model.getObject(new SimplePoint(x, y), view);
	}

	@Test
	public void objectsGoToGrowingLayersAndLeaveByGid() {
		GraphicModel model = new GraphicModel();
		LineShape a = new LineShape(0, 0, 10, 10);
		LineShape b = new LineShape(0, 0, 20, 20);
		a.setGID(7);
		// Index 2 in an empty model makes layers 0 to 2 exist, so countLayer becomes 3.
		model.addObject(a, 2, false);
		// Index -1 sends the object to layer 0, as the assertion below shows.
		model.addObject(b, -1, false);
		assertEquals(3, model.countLayer());
		assertEquals(2, model.getLayerIndexForShape(a));
		assertEquals(0, model.getLayerIndexForShape(b));
		// The shape takes its layer's Paint as its own, the very same instance.
		assertSame(model.getLayer(2).getPaint(), a.getPaint());
		try {
			// b already sits in layer 0, so adding it to a second layer must throw and leave it
			// where it was.
			model.addObject(b, 1, false);
			throw new AssertionError("an object joined two layers");
		} catch (IllegalArgumentException expected) {
		}

		// Removal goes by layer index and GID; the GID 7 set above finds a.
		model.removeObject(2, 7, false);
		assertFalse(model.checkObject(a));
		assertEquals(new HashSet<ShapeObject>(Arrays.asList(b)), all(model.getAllObject()));
	}

	@Test
	public void layersAreInsertedNamedHiddenAndMadeUnselectable() {
		GraphicModel model = new GraphicModel(2);
		LineShape upper = new LineShape(10, 10, 50, 50);
		LineShape lower = new LineShape(10, 50, 50, 10);
		model.addObject(upper, 1, false);
		model.addObject(lower, 0, false);
		GraphicView view = layout(model);

		// Inserting at 1 pushes the old layer 1 up to index 2, carrying upper with it.
		model.addLayer(1);
		assertEquals(2, model.getLayerIndexForShape(upper));
		model.getLayer(1).setName("roads");
		assertSame(model.getLayer(1), model.getLayer("roads"));

		// an index out of range puts the layer last, with the index of its place
		model.addLayer(99);
		assertEquals(3, model.getLayer(3).getIndex());
		LineShape top = new LineShape(10, 30, 50, 30);
		model.addObject(top, 3, false);
		assertEquals(3, model.getLayerIndexForShape(top));
		// the topmost layer is searched first
		assertSame(top, at(model, view, 30, 30));
		// Hiding layer 3 lets the pick fall through to upper in layer 2; the next call hides layer
		// 2 through the overload that takes the view.
		model.setVisible(3, false, true);
		assertSame(upper, at(model, view, 30, 30));
		model.setVisible(view, 2, false, true);
		assertSame(lower, at(model, view, 30, 30));
		// Hiding the object itself, not its layer, leaves nothing to pick at that point.
		model.setVisible(lower, false, true);
		assertNull(at(model, view, 30, 30));

		// A layer made unselectable reports false for the shape lower inside it.
		model.setSelectable(0, false);
		assertFalse(model.getSelectionFlag(lower));
		model.setSelectable(upper, false);
		assertFalse(model.getSelectionFlag(upper));
		model.setMoveFlag(upper, false);
		assertFalse(model.getMoveFlag(upper));
	}

	@Test
	public void queriesUseTheQuadtreeAfterItSplitsAndGrows() {
		GraphicModel model = new GraphicModel(1, 4);
		// farOut and farIn lie far from the other lines on either side, one added before them and
		// one after.
		LineShape farOut = new LineShape(20000, 20000, 20010, 20010);
		model.addObject(farOut, 0, false);
		LineShape[] lines = new LineShape[10];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = new LineShape(i * 30, 10, i * 30 + 20, 30);
			model.addObject(lines[i], 0, false);
		}
		LineShape farIn = new LineShape(-30000, -30000, -29990, -29990);
		model.addObject(farIn, 0, false);
		GraphicView view = layout(model);

		assertEquals(12, all(model.getAllObject()).size());
		for (int i = 0; i < lines.length; i++)
			assertSame(lines[i], at(model, view, i * 30 + 10, 20));
		assertSame(farOut, at(model, view, 20005, 20005));
		assertSame(farIn, at(model, view, -29995, -29995));
		assertNull(at(model, view, 25, 20));

		SimpleRectangle area = new SimpleRectangle(-5, 0, 75, 40);
		assertEquals(new HashSet<ShapeObject>(Arrays.asList(lines[0], lines[1])), inside(model, area, false));
		assertEquals(new HashSet<ShapeObject>(Arrays.asList(lines[0], lines[1], lines[2])),
				inside(model, area, true));
		assertEquals(new HashSet<ShapeObject>(Arrays.asList(farOut)),
				inside(model, new SimpleRectangle(19000, 19000, 2000, 2000), false));
		assertEquals(new HashSet<ShapeObject>(Arrays.asList(farIn)),
				inside(model, new SimpleRectangle(-31000, -31000, 2000, 2000), true));

		// the visible bounds follow hidden objects
		model.setVisible(farOut, false, false);
		model.setVisible(farIn, false, false);
		SimpleRectangle bounds = view.calculateMBR();
		assertEquals(new SimpleRectangle(0, 10, 290, 20).toString(), bounds.toString());
		model.setVisible(farOut, true, false);
		// Showing farOut again stretches the right edge to its end x of 20010.
		assertEquals(20010, view.calculateMBR().x + view.calculateMBR().width, 0);

		// a flat line beyond the bounds of an undivided tree stretches them
		GraphicModel flatModel = new GraphicModel();
		// The line is 0 high and lies far above every other shape, yet the pick at its middle must
		// still find it.
		LineShape flat = new LineShape(0, 25000, 100, 25000);
		flatModel.addObject(flat, 0, false);
		assertSame(flat, at(flatModel, layout(flatModel), 50, 25000));
	}

	@Test
	public void moveResizeAndProcessKeepTheQuadtreeRight() {
		GraphicModel model = new GraphicModel(1, 2);
		LineShape line = new LineShape(0, 0, 20, 20);
		model.addObject(line, 0, false);
		model.addObject(new LineShape(200, 200, 210, 210), 0, false);
		model.addObject(new LineShape(-200, 200, -210, 210), 0, false);
		GraphicView view = layout(model);

		// The shift of (100, 40) takes the line to (100, 40)-(120, 60), so its old middle (10, 10)
		// is empty and the new middle (110, 50) picks it.
		model.moveObject(line, 100, 40, true);
		assertNull(at(model, view, 10, 10));
		assertSame(line, at(model, view, 110, 50));

		// The new bounds run x 100 to 140 and y 40 to 120; (120, 80) is their middle.
		model.resizeObject(line, new SimpleRectangle(100, 40, 40, 80), true);
		assertEquals(new SimpleRectangle(100, 40, 40, 80).toString(), line.getMBR(null).toString());
		assertSame(line, at(model, view, 120, 80));

		// The callback shifts the shape 90 to the left, to x 10 to 50; the picks after it show the
		// model follows the new place, middle (30, 80).
		model.processObject(line, new ShapeProcessing() {
			public void proceed(ShapeObject object, Object param) {
				object.translate(-90, 0);
			}
		}, null, true);
		assertNull(at(model, view, 120, 80));
		assertSame(line, at(model, view, 30, 80));

		// removing a shape that the model does not hold loses none that it does
		model.removeObject(new LineShape(-200, 200, -210, 210), false);
		assertSame(line, at(model, view, 30, 80));
		assertEquals(3, all(model.getAllObject()).size());
		assertTrue(at(model, view, -205, 205) instanceof LineShape);
	}

	@Test
	public void changeBitsReachContentsChangedAndWaitWhileHeldBack() {
		final List<Integer> changes = new ArrayList<Integer>();
		// Overridden to record the bits that each notification carries.
		GraphicModel model = new GraphicModel() {
			protected void contentsChanged(int bits) {
				changes.add(bits);
			}
		};
		LineShape a = new LineShape(0, 0, 10, 10);
		LineShape b = new LineShape(0, 0, 20, 20);
		model.addObject(a, 0, false);
		model.addObject(b, 0, false);
		// Each add reports bit 1, one call per add.
		assertEquals(Arrays.asList(1, 1), changes);

		changes.clear();
		// While the flag is off, removals and moves raise no call; getObjectChangePending reports
		// that some are waiting.
		model.setObjectChangeFlag(false);
		model.removeObject(a, false);
		model.moveObject(b, 5, 5, false);
		assertTrue(changes.isEmpty());
		assertTrue(model.getObjectChangePending());
		model.setObjectChangeFlag(true);
		// Turning the flag back on sends one call whose bits, 6, combine what the remove and the
		// move raised.
		assertEquals(Arrays.asList(6), changes);

		changes.clear();
		model.setVisible(b, false, false);
		// A visibility change reports 8, even with the last argument false.
		assertEquals(Arrays.asList(8), changes);
	}

	@Test
	public void namedValuesAndLayerTablesAreKept() {
		GraphicModel model = new GraphicModel(2);
		// setNamedValue returns the value it replaces, or null when the name was new.
		assertNull(model.setNamedValue(new NamedValue("author", "kim")));
		assertEquals("kim", model.setNamedValue(new NamedValue("author", "lee")).getValue());
		assertEquals("lee", model.getNamedValue("author").getValue());
		model.removeNamedValue("author");
		assertNull(model.getNamedValue("author"));

		MTable table = new MTable();
		// Tables are kept per layer index; a layer without one returns null.
		model.setTableForLayer(1, table);
		assertSame(table, model.getTableForLayer(1));
		assertNull(model.getTableForLayer(0));
	}
}
