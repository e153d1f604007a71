/*
 * Checks LineShape on its own, without a model: bounds and hit tests under a Transform2D, how line
 * width, end decoration and maximum width change them, the stroke shared through the
 * __StrokeProperty attribute, copying, point access and the selection handles. hits maps a view
 * point back to the model with the transform's inverse and passes both points, the form that
 * contains takes.
 */
package org.dallarel.iview.graphic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LineShapeTest {

	/** Zoom 2, then a shift of 5, 7. */
	private final Transform2D zoom = new Transform2D(2, 0, 0, 2, 5, 7);

	/**
	 * Compares a rectangle field by field, to within 0.001.
	 */
	private static void assertRect(float x, float y, float w, float h, SimpleRectangle r) {
		assertEquals(x, r.x, 0.001f);
		assertEquals(y, r.y, 0.001f);
		assertEquals(w, r.width, 0.001f);
		assertEquals(h, r.height, 0.001f);
	}

	/**
	 * Both points start equal; only the model point is inverted through t.
	 */
	private static boolean hits(LineShape line, float x, float y, Transform2D t) {
		SimplePoint view = new SimplePoint(x, y);
		SimplePoint model = new SimplePoint(x, y);
		t.inverse(model);
		return line.contains(model, view, t);
	}

	@Test
	public void thinLineBoundsAndHitsFollowTheTransform() {
		LineShape line = new LineShape(10, 20, 4, 30);
		// Model bounds run x 4 to 10 and y 20 to 30; under zoom, x = 2 * 4 + 5 = 13, y = 2 * 20 +
		// 7 = 47, and the size doubles to 12 by 20.
		assertRect(4, 20, 6, 10, line.getMBR(null));
		assertRect(13, 47, 12, 20, line.getMBR(zoom));
		// the middle (7, 25) is at (19, 57) in the view; the pick tolerance is 4 pixels
		assertTrue(hits(line, 19, 57, zoom));
		// In the view the line runs (25, 47) to (13, 67); (22, 57) is 3 off in x, only about 2.6
		// from the slanted line, while (25, 57) is about 5.1 away and misses.
		assertTrue(hits(line, 22, 57, zoom));
		assertFalse(hits(line, 25, 57, zoom));
		// The default width 0 counts as 1 pixel, even under zoom 2.
		assertEquals(1, line.getLineWidth(zoom), 0);
	}

	@Test
	public void wideLineBoundsAndHitsDependOnTheEndDecoration() {
		Transform2D shift = new Transform2D(1, 0, 0, 1, 10, 10);
		LineShape line = new LineShape(0, 0, 100, 0);
		line.setLineWidth(10);

		// Decoration 0 adds nothing beyond the end points: x 10 to 110 and, half the width on
		// either side, y 5 to 15; (111, 10) lies past the end and misses.
		line.setEndDecoration(0);
		assertRect(10, 5, 100, 10, line.getMBR(shift));
		assertTrue(hits(line, 60, 14, shift));
		assertFalse(hits(line, 60, 16, shift));
		assertFalse(hits(line, 111, 10, shift));

		// Decoration 1 reaches half the width, 5, past each end, giving x 5 to 115; (114, 14) is
		// 5.66 from the end (110, 10), so it misses this rounded end.
		line.setEndDecoration(1);
		assertRect(5, 5, 110, 10, line.getMBR(shift));
		assertTrue(hits(line, 114, 10, shift));
		assertFalse(hits(line, 116, 10, shift));
		assertFalse(hits(line, 114, 14, shift));

		// Decoration 2 has the same bounds as 1, but (114, 14) hits, so the end here is square.
		line.setEndDecoration(2);
		assertRect(5, 5, 110, 10, line.getMBR(shift));
		assertTrue(hits(line, 114, 10, shift));
		assertFalse(hits(line, 116, 10, shift));
		assertTrue(hits(line, 114, 14, shift));
		// A pure shift leaves the width of 10 as it is.
		assertEquals(10, line.getLineWidth(shift), 0);

		try {
			// Only 0, 1 and 2 are taken; a refused value leaves the decoration at 2.
			line.setEndDecoration(3);
			throw new AssertionError("end decoration 3 accepted");
		} catch (IllegalArgumentException expected) {
		}
		assertEquals(2, line.getEndDecoration());
	}

	@Test
	public void maximumLineWidthCapsTheWidthUnderZoom() {
		Transform2D zoom3 = new Transform2D(3, 0, 0, 3, 0, 0);
		LineShape line = new LineShape(0, 10, 50, 10);
		line.setLineWidth(4);
		line.setEndDecoration(0);
		// Zoom 3 triples width 4 to 12, and with decoration 0 the height of the bounds equals it.
		assertEquals(12, line.getLineWidth(zoom3), 0.001f);
		assertEquals(12, line.getMBR(zoom3).height, 0.001f);

		line.setMaximumLineWidth(6);
		// The maximum of 6 caps the zoomed width; the line sits at view y 30, so 32 falls within
		// its 3 pixels of half-width and 35 does not.
		assertEquals(6, line.getLineWidth(zoom3), 0.001f);
		assertEquals(6, line.getMBR(zoom3).height, 0.001f);
		assertTrue(hits(line, 75, 32, zoom3));
		assertFalse(hits(line, 75, 35, zoom3));
		// without zoom the width stays under the maximum
		assertEquals(4, line.getLineWidth(null), 0.001f);
	}

	@Test
	public void equalStrokesAreSharedAndChangedOnesReleased() {
		LineShape a = new LineShape(0, 0, 1, 1);
		LineShape b = new LineShape(0, 0, 2, 2);
		// With no width or dashes set, no stroke is stored.
		assertNull(a.getAttribute("__StrokeProperty"));

		a.setLineWidth(3);
		b.setLineWidth(3);
		Object shared = a.getAttribute("__StrokeProperty");
		// Equal widths give both shapes the very same stroke object.
		assertSame(shared, b.getAttribute("__StrokeProperty"));

		// a default value stores nothing
		a.setLineWidth(0);
		assertNull(a.getAttribute("__StrokeProperty"));
		assertEquals(3, b.getLineWidth(), 0);

		// once no shape holds it, the stroke leaves the cache
		b.setLineWidth(5);
		a.setLineWidth(3);
		// Once b moved to width 5, no shape held the old width-3 stroke, so a gets a new one.
		assertNotSame(shared, a.getAttribute("__StrokeProperty"));

		// dashes {2, 4} and {4, 2} share a cache key but not a stroke
		a.setLineStyle(new float[] { 2, 4 });
		b.setLineStyle(new float[] { 4, 2 });
		b.setLineWidth(3);
		assertArrayEquals(new float[] { 2, 4 }, a.getLineStyle(), 0);
		assertArrayEquals(new float[] { 4, 2 }, b.getLineStyle(), 0);
		a.setLineStyle(null);
		LineShape c = new LineShape(0, 0, 3, 3);
		c.setLineWidth(3);
		c.setLineStyle(new float[] { 4, 2 });
		// c's width 3 and dashes {4, 2} match b's, so c receives b's stroke.
		assertSame(b.getAttribute("__StrokeProperty"), c.getAttribute("__StrokeProperty"));
	}

	@Test
	public void copyIsEqualAndIndependent() {
		LineShape line = new LineShape(1, 2, 3, 4);
		line.setForeground(0xFF00FF00);
		line.setLineWidth(2);
		line.setEndDecoration(1);
		// The copy must compare equal and carry the colour, width and decoration.
		LineShape copy = (LineShape) line.copy();
		assertTrue(copy.equals((ShapeObject) line));
		assertEquals(0xFF00FF00, copy.getForeground());
		assertEquals(2, copy.getLineWidth(), 0);
		assertEquals(1, copy.getEndDecoration());

		// Changing the copy's end point and width must leave the original's unchanged.
		copy.movePoint(1, 9, 9, null);
		copy.setLineWidth(7);
		assertEquals(new SimplePoint(3, 4), line.getEndPoint());
		assertEquals(2, line.getLineWidth(), 0);
	}

	@Test
	public void pointsAreReadAndMovedThroughThePointSet() {
		LineShape line = new LineShape(1, 2, 3, 4);
		assertEquals(2, line.countPoint());
		// Point 0, (1, 2), maps under zoom to (2 * 1 + 5, 2 * 2 + 7) = (7, 11).
		assertEquals(new SimplePoint(7, 11), line.getPointAt(0, zoom));
		assertEquals(new SimplePoint(1, 2), line.getFromPoint());
		// Although a transform is passed, the point reads back as (5, 6) in the model.
		line.movePoint(0, 5, 6, zoom);
		assertEquals(new SimplePoint(5, 6), line.getPointAt(0, null));
		try {
			// A line has only points 0 and 1.
			line.getPointAt(2, null);
			throw new AssertionError("index 2 accepted");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void selectionHasAHandleOnEachPoint() {
		LineShape line = new LineShape(10, 20, 40, 20);
		ShapeSelection selection = line.createSelection();
		assertSame(line, selection.getObject());
		// the points are at (25, 47) and (85, 47) in the view
		assertRect(22, 44, 66, 6, selection.getMBR(zoom));
		assertTrue(selection.contains(null, new SimplePoint(27, 49), zoom));
		assertTrue(selection.contains(null, new SimplePoint(83, 45), zoom));
		assertFalse(selection.contains(null, new SimplePoint(55, 47), zoom));
	}
}
