/*
 * Builds a model of three coloured lines, draws it in a 320 x 240 view and prints each line's
 * points, colour and width. It then writes the model to a file and reads that file into a fresh
 * model, printing how many objects came back. The PNG and the .ivt file go under target, relative
 * to the working directory, which must already exist.
 */
package org.dallarel.iview.graphic.example;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.io.FileOutputStream;

import org.dallarel.iview.graphic.GraphicModel;
import org.dallarel.iview.graphic.GraphicView;
import org.dallarel.iview.graphic.LineShape;
import org.dallarel.iview.graphic.ShapeIterator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The example: builds a model of three lines, shows it in a 320 x 240 view drawn into
 * target/example.png, saves it to target/example.ivt and reads it back. Run it with
 * mvn -B test -Dtest=GraphicExample.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicExample {

	@Test
	public void run() throws Exception {
		GraphicModel model = new GraphicModel();
		// The two-argument addObject takes no layer int, unlike the tests.
		model.addObject(line(20, 40, 300, 40, Color.RED, 2), false);
		model.addObject(line(20, 120, 300, 120, Color.GREEN, 6), false);
		model.addObject(line(20, 200, 300, 200, Color.BLUE, 12), false);

		GraphicView view = new GraphicView(RuntimeEnvironment.getApplication(), model);
		view.setBackgroundColor(Color.WHITE);
		// Exact specs and layout give the view its size before drawing; the bitmap below matches
		// it.
		view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 320, 240);

		Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/example.png")) {
			// The quality 100 has no effect on PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		for (ShapeIterator iter = model.getAllObject(); iter.hasNext();) {
			// The cast holds only because every object added above is a LineShape.
			LineShape line = (LineShape) iter.next();
			System.out.println("drew line " + line.getFromPoint() + " - " + line.getEndPoint() + ", colour "
					+ Integer.toHexString(line.getForeground()) + ", width " + line.getLineWidth());
		}
		System.out.println("wrote target/example.png");

		model.write("target/example.ivt");
		System.out.println("wrote target/example.ivt");
		GraphicModel loaded = new GraphicModel();
		// Reading into a new model shows the file alone carries the lines, not state left in the
		// first model.
		loaded.read("target/example.ivt");
		int count = 0;
		// Counts objects by advancing the iterator in the loop's update part, without using them.
		for (ShapeIterator iter = loaded.getAllObject(); iter.hasNext(); iter.next())
			count++;
		System.out.println("read back " + count + " lines from target/example.ivt");
	}

	private static LineShape line(float x1, float y1, float x2, float y2, int color, float width) {
		LineShape line = new LineShape(x1, y1, x2, y2);
		line.setForeground(color);
		line.setLineWidth(width);
		return line;
	}
}
