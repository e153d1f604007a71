/*
 * Writes a sample model and reads it back, through streams and through files, in the text and the
 * binary form, and checks that every value set on it returns. The sample holds a quoted,
 * multi-line and accented named value, one line with every attribute set beside one with none, and
 * a hidden, unselectable, named second layer with a hidden line. The last test edits a written
 * text file to drop one line's start point and checks where reading stops.
 */
package org.dallarel.iview.graphic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static GraphicModel sample() {
		GraphicModel model = new GraphicModel(2);
		// The quotes, newline and é must come back unchanged from both forms.
		model.setNamedValue(new NamedValue("title", "a \"plan\"\n\u00e9"));
		LineShape full = new LineShape(1.5f, 2, 30, 40);
		full.setForeground(0xFF112233);
		full.setLineWidth(3);
		full.setMaximumLineWidth(6);
		full.setEndDecoration(0);
		full.setLineStyle(new float[] { 4, 2 });
		full.setName("main");
		full.setGID(42);
		model.addObject(full, 0, false);
		model.addObject(new LineShape(-5, -6, 7, 8), 0, false);
		LineShape hidden = new LineShape(0, 0, 1, 1);
		model.addObject(hidden, 1, false);
		model.setVisible(hidden, false, false);
		model.getLayer(1).setName("roads");
		model.setVisible(1, false, false);
		model.setSelectable(1, false);
		return model;
	}

	private static List<LineShape> lines(GraphicModel model, int layer) {
		List<LineShape> list = new ArrayList<LineShape>();
		for (ShapeIterator iter = model.getAllObject(layer); iter.hasNext();)
			list.add((LineShape) iter.next());
		return list;
	}

	private static void assertSample(GraphicModel model) {
		assertEquals("a \"plan\"\n\u00e9", model.getNamedValue("title").getValue());
		assertEquals(2, model.countLayer());
		List<LineShape> layer0 = lines(model, 0);
		assertEquals(2, layer0.size());
		// Within a layer, objects come back in the order they were added.
		LineShape full = layer0.get(0);
		assertEquals(new SimplePoint(1.5f, 2), full.getFromPoint());
		assertEquals(new SimplePoint(30, 40), full.getEndPoint());
		assertEquals(0xFF112233, full.getForeground());
		assertEquals(3, full.getLineWidth(), 0);
		assertEquals(6, full.getMaximumLineWidth(), 0);
		assertEquals(0, full.getEndDecoration());
		assertArrayEquals(new float[] { 4, 2 }, full.getLineStyle(), 0);
		assertEquals("main", full.getName());
		assertEquals(42, full.getGID());

		LineShape plain = layer0.get(1);
		assertEquals(new SimplePoint(-5, -6), plain.getFromPoint());
		assertEquals(0, plain.getLineWidth(), 0);
		// A line with no decoration set reads back with 2.
		assertEquals(2, plain.getEndDecoration());
		assertNull(plain.getLineStyle());
		assertNull(plain.getName());
		assertTrue(plain.isVisible());

		assertEquals("roads", model.getLayer(1).getName());
		assertFalse(model.isVisible(1));
		assertFalse(model.getSelectionFlag(1));
		assertTrue(model.getSelectionFlag(0));
		assertFalse(lines(model, 1).get(0).isVisible());
	}

	private static GraphicModel roundTrip(boolean binary) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		sample().write(new DataOutputStream(bytes), binary);
		GraphicModel loaded = new GraphicModel();
		// The same read call loads both forms, so read tells them apart by itself.
		loaded.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		return loaded;
	}

	@Test
	public void textAndBinaryStreamsReadBackEveryValue() throws Exception {
		assertSample(roundTrip(false));
		assertSample(roundTrip(true));
	}

	@Test
	public void filesReadBackInBothForms() throws Exception {
		String text = new File(folder.getRoot(), "plan.ivt").getPath();
		String binary = new File(folder.getRoot(), "plan.ivb").getPath();
		sample().write(text);
		sample().write(binary, true);
		GraphicModel loaded = new GraphicModel();
		loaded.read(text);
		assertSample(loaded);
		loaded = new GraphicModel();
		loaded.read(binary);
		assertSample(loaded);
	}

	@Test
	public void aLineWithoutItsStartPointStopsTheReadingThere() throws Exception {
		File file = folder.newFile("broken.ivt");
		sample().write(file.getPath());
		// The text form stores each char in two bytes; read as ISO-8859-1 with the NULs dropped,
		// each becomes one char to edit, and writeChars below writes them back as two bytes each.
		String listing = new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").replace("\0", "");
		// second is the start of the second line's from entry; the cut removes that whole listing
		// line, newline included.
		int second = listing.indexOf("from", listing.indexOf("from") + 1);
		listing = listing.substring(0, second) + listing.substring(listing.indexOf('\n', second) + 1);
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.writeChars(listing);
		}

		// Reading keeps the first line, GID 42, and stops at the broken one, so neither the plain
		// line nor layer 1 loads.
		GraphicModel loaded = new GraphicModel();
		loaded.read(file.getPath());
		List<LineShape> layer0 = lines(loaded, 0);
		assertEquals(1, layer0.size());
		assertEquals(42, layer0.get(0).getGID());
		assertEquals(1, loaded.countLayer());
	}
}
