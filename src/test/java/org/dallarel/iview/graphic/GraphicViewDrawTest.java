/*
 * Draws a model of two horizontal lines into a bitmap through TestViews.draw, with native
 * Robolectric graphics, and checks pixel colours. The tests cover stroke width, selection handles,
 * hidden layers, layer and object symbols, double buffering with transparency, and a layout that
 * first has no width.
 */
package org.dallarel.iview.graphic;

import static org.dallarel.iview.graphic.TestViews.draw;
import static org.dallarel.iview.graphic.TestViews.layout;
import static org.dallarel.iview.graphic.TestViews.line;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicViewDrawTest {

	private GraphicModel model;
	private LineShape red;
	private LineShape blue;
	private GraphicView view;

	@Before
	public void setUp() {
		model = new GraphicModel();
		// red is at y 40.5 with width 0, so it covers only pixel row 40; blue is 9 wide at y 120,
		// covering rows from about 115.5 to 124.5.
		red = line(20, 40.5f, 300, 40.5f, Color.RED, 0);
		blue = line(20, 120, 300, 120, Color.BLUE, 9);
		model.addObject(red, 0, false);
		model.addObject(blue, 0, false);
		view = layout(model);
		view.setBackgroundColor(Color.WHITE);
	}

	@Test
	public void drawsEachLineInItsColourAndWidthOnTheBackground() {
		Bitmap bitmap = draw(view);
		assertEquals(Color.WHITE, bitmap.getPixel(5, 5));
		assertEquals(Color.RED, bitmap.getPixel(160, 40));
		assertEquals(Color.WHITE, bitmap.getPixel(160, 42));
		assertEquals(Color.BLUE, bitmap.getPixel(160, 116));
		assertEquals(Color.BLUE, bitmap.getPixel(160, 123));
		assertEquals(Color.WHITE, bitmap.getPixel(160, 127));
	}

	@Test
	public void selectionHandlesAreDrawnOverTheShape() {
		model.setSelected(blue, true, false);
		// Row 118 lies inside blue's stroke, so black there means the handle at the end point
		// (300, 120) is drawn on top of the line.
		assertEquals(Color.BLACK, draw(view).getPixel(300, 118));
	}

	@Test
	public void hiddenLayersAreNotDrawnAlsoAfterTheModelGrows() {
		model.setVisible(view, 0, false, true);
		assertEquals(Color.WHITE, draw(view).getPixel(160, 40));

		// Adding to layer 2 grows the model, while layer 0 stays hidden and the new layer is
		// drawn.
		model.addObject(line(20, 200.5f, 300, 200.5f, Color.GREEN, 0), 2, false);
		Bitmap bitmap = draw(view);
		assertEquals(Color.WHITE, bitmap.getPixel(160, 40));
		assertEquals(Color.GREEN, bitmap.getPixel(160, 200));

		model.setVisible(2, false, true);
		assertEquals(Color.WHITE, draw(view).getPixel(160, 200));
	}

	@Test
	public void layerAndObjectSymbolsShowOnTheShapes() {
		// The layer colour overrides the colours of both lines in layer 0.
		model.setLayerColor(0, Color.valueOf(Color.GREEN));
		Bitmap bitmap = draw(view);
		assertEquals(Color.GREEN, bitmap.getPixel(160, 40));
		assertEquals(Color.GREEN, bitmap.getPixel(160, 120));

		Paint magenta = new Paint();
		magenta.setColor(Color.MAGENTA);
		// With a magenta symbol on layer 0 and an empty Paint on red, red keeps its own colour and
		// blue takes magenta.
		view.setLayerSymbol(0, magenta, true);
		Paint own = new Paint();
		view.setObjectSymbol(red, own, true);
		bitmap = draw(view);
		assertEquals(Color.RED, bitmap.getPixel(160, 40));
		assertEquals(Color.MAGENTA, bitmap.getPixel(160, 120));
	}

	@Test
	public void doubleBufferingAppliesTheViewTransparency() {
		view.setDoubleBuffering(true);
		view.setViewTransparency(0x80);
		// At transparency 0x80, blue over white blends to about half red (127) and full blue.
		int pixel = draw(view).getPixel(160, 120);
		assertTrue(Math.abs(Color.red(pixel) - 127) < 4);
		assertTrue(Math.abs(Color.blue(pixel) - 255) < 4);
		assertEquals(Color.WHITE, draw(view).getPixel(5, 5));

		// a background that is not opaque shows no earlier frame
		view.setBackgroundColor(Color.TRANSPARENT);
		draw(view);
		// red's old row must be transparent after the move and show nothing of the frame drawn
		// before it.
		model.moveObject(red, 0, 20, false);
		assertEquals(Color.TRANSPARENT, draw(view).getPixel(160, 40));
	}

	@Test
	public void aViewLaidOutWithoutWidthDrawsOnceItHasOne() {
		// First a layout of width 0, then a real one; drawing must work after the second.
		view.layout(0, 0, 0, 240);
		view.layout(0, 0, 320, 240);
		assertEquals(Color.RED, draw(view).getPixel(160, 40));
	}
}
